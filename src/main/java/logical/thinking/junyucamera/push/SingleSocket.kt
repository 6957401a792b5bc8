/*
 * Keeps one process-wide Socket.IO client for a live room and hands it out on demand. getSocket
 * builds the socket lazily, registers logging listeners for connect, connect-error and timeout,
 * and connects it on every call. disConnect disconnects it, removes those listeners and clears the
 * reference, so the next getSocket builds a new one. The local IPv4 address found by
 * getLocalIPAddress is set as the hostname option.
 */
package logical.thinking.junyucamera.push

import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.renneza.common.ext.log
import com.renneza.common.ext.toast
import logical.thinking.junyucamera.http.HttpService
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URISyntaxException

class SingleSocket private constructor() {

    private var mSocket: Socket? = null
    private var connect = Emitter.Listener {
        for (arg in it) {
            log(arg.toString())
        }
        log("连接成功")
    }
    private var timeout = Emitter.Listener {
        for (arg in it) {
            log(arg.toString())
        }
        log("连接超时")
    }
    private var error = Emitter.Listener {
        for (arg in it) {
            log(arg.toString())
        }
        log("连接错误")
    }

    /**
     * The nested object is initialised on first use of instance, so the single SingleSocket is
     * created lazily.
     */
    private object Holder {
        var instance = SingleSocket()
    }

    companion object {
        val instance get() = Holder.instance
    }

    fun getSocket(liveId: String): Socket? {
        log("开启直播间")
        // The options are fixed only when the socket is first built, and later calls reuse it even
        // with a different liveId.
        if (mSocket == null) {
            try {
                val option = IO.Options()
                option.transports = arrayOf("websocket")
                option.forceNew = true
                option.hostname = getLocalIPAddress()
                option.query = "liveId=${liveId}"
                val url = HttpService.SOCKETIO_URL
                log(url)
                mSocket = IO.socket(url, option)
            } catch (e: URISyntaxException) {
                toast("连接音视频服务异常")
                e.printStackTrace()
            }
            mSocket?.on(Socket.EVENT_CONNECT, connect)
            mSocket?.on(Socket.EVENT_CONNECT_ERROR, error)
            mSocket?.on(Socket.EVENT_CONNECT_TIMEOUT, timeout)
        }
        mSocket?.connect()
        return mSocket
    }

    fun getLocalIPAddress(): String {
        val interfaces = NetworkInterface.getNetworkInterfaces()
        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()
            val inetAddresses = networkInterface.inetAddresses
            while (inetAddresses.hasMoreElements()) {
                val inetAddress = inetAddresses.nextElement()
                // Returns the first non-loopback IPv4 address in interface order, or the text null
                // when none exists.
                if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                    return inetAddress.hostAddress
                }
            }
        }
        return "null"
    }

    fun disConnect() {
        mSocket?.apply {
            disconnect()
            off(Socket.EVENT_CONNECT, connect)
            off(Socket.EVENT_CONNECT_ERROR, error)
            off(Socket.EVENT_CONNECT_TIMEOUT, timeout)
            mSocket = null
        }
    }
}
