/*
 * Serves a small HTTP site and a single live FLV stream from the device over Netty. GET requests
 * for paths ending in .flv start the stream only for client IPs that passed POST /login, and only
 * when no stream is running; other GETs are served from the app's assets, with / mapped to the
 * login page. Logged-in addresses live in a companion set shared by every handler instance, while
 * ctx, chn, isConnect and the executor belong to one connection. The stream runs on its own
 * thread, which drains FlvBuffer.data until channelInactive clears isConnect, posts a close event
 * and shuts the executor down.
 */
package logical.thinking.junyucamera.push

import com.google.gson.Gson
import com.renneza.common.app.BaseApp
import com.renneza.common.ext.log
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.DefaultHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.multipart.Attribute
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder
import io.netty.handler.codec.http.multipart.InterfaceHttpData
import io.netty.util.CharsetUtil
import logical.thinking.junyucamera.module.camera.fragment.RtpService
import logical.thinking.junyucamera.utils.getSetting
import org.greenrobot.eventbus.EventBus
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ServerHandler : SimpleChannelInboundHandler<FullHttpRequest>(){
    /**
     * Saved in channelActive and cleared in channelInactive. response() and parseAsset() write
     * through it, so their writes are skipped once the connection has gone inactive.
     */
    private var ctx :ChannelHandlerContext?=null
    protected var chn: Channel? = null
    /**
     * Volatile because the streaming thread reads it in its loop while channelInactive clears it
     * on the Netty event loop. It stays true from stream start until the channel goes inactive.
     */
    @Volatile var isConnect=false
    /**
     * Created for each .flv request; its single thread runs the send loop.
     */
    private var executorService: ExecutorService? = null
    override fun channelWritabilityChanged(ctx: ChannelHandlerContext) {
        super.channelWritabilityChanged(ctx)
    }
    override fun channelActive(ctx: ChannelHandlerContext) {
        super.channelActive(ctx)
        System.out.printf(" new Server connection ")
        this.ctx=ctx
        chn = ctx.channel()
        // When RtpService.usb is present and reports isStreaming, the new connection gets a 400
        // and is closed at once, keeping to one viewer.
        RtpService.usb?.takeIf { it.isStreaming }?.let {
            sendError(ctx, HttpResponseStatus.BAD_REQUEST, "仅允许一人连接!")
        }
    }
    override fun channelInactive(ctx: ChannelHandlerContext) {
        super.channelInactive(ctx)
        System.out.printf(" i am dead\n")
        ctx.channel().close()
        // Only a connection that started streaming tears the stream down: it stops the send loop,
        // tells subscribers through a close event, shuts the executor down and drops any buffered
        // FLV data.
        if (isConnect){
            ctx.close()
            isConnect=false
            EventBus.getDefault().post(MessageWrap.getInstance("close"))
            executorService?.shutdown()
            FlvBuffer.data.clear()
            System.out.printf("%s will leave stream   \n", chn?.id())
        }
        this.ctx=null
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        println("exception caught")
        cause.printStackTrace()
        ctx.channel().close()
    }


    override fun channelRead0(ctx: ChannelHandlerContext, msg: FullHttpRequest) {
        val result = msg.decoderResult()
        // Requests that Netty could not decode get a 400, and the connection is closed.
        if (!result.isSuccess){
            sendError(ctx, HttpResponseStatus.BAD_REQUEST, "访问出错!")
            return
        }


        var url =msg.uri()
        if (msg.method() == HttpMethod.GET) {
            //获取资源
            if (url.endsWith(".flv")){
                //仅允许已登录的客户端观看
                if (!logins.contains((ctx.channel().remoteAddress() as InetSocketAddress).address.hostAddress)){
                    sendError(ctx, HttpResponseStatus.UNAUTHORIZED, "请先登录!")
                    return
                }
                //判断video实例是否存在
                if (isConnect){
                    sendError(ctx, HttpResponseStatus.BAD_REQUEST, "目前仅允许1个访问!")
                    return
                }
                val response = DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
                // This sends headers only, with no body. Chunked transfer and Connection: close
                // leave the stream open-ended, and the send loop writes the FLV chunks later.
                response.headers()
                    .set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE)
                    .set(HttpHeaderNames.CONTENT_TYPE, "video/x-flv")
                    .set(HttpHeaderNames.TRANSFER_ENCODING,  HttpHeaderValues.CHUNKED)
                    .set(HttpHeaderNames.SERVER, "junyucamera")
                ctx.writeAndFlush(response)

                // 直播开始
                executorService = Executors.newSingleThreadExecutor()
                // isConnect is set on the worker thread, and the buffer is emptied before the
                // start event, so the client gets only data produced after it joined.
                executorService?.execute {
                    isConnect=true
                    System.out.printf("%s enter stream  from http\n", chn?.id())
                    FlvBuffer.data.clear()
                    EventBus.getDefault().post(MessageWrap.getInstance("start"))
                    // 连接期间持续轮询缓冲区，通道可写时发送
                    while (isConnect) {
                        if (chn?.isActive == true && chn?.isWritable == true) {
                            // Empty buffers are dropped, and each non-empty one is written and
                            // flushed in queue order. While the channel is not writable, the loop
                            // keeps cycling without polling and leaves the data queued.
                            FlvBuffer.data.poll()?.takeIf { b -> b.readableBytes() > 0 }?.let { bb ->
                                log("发送flv数据:" + bb.readableBytes())
                                chn?.writeAndFlush(bb)
                            }
                        }
                    }
                }
            }else{
                //获取静态资源
                url=msg.uri()
                // Maps the path onto an asset name: for example, / becomes login.html and
                // /css/app.css becomes css/app.css.
                if (url=="/"){
                    url="login.html"
                }else if (url.startsWith("/")){
                    url= url.removePrefix("/")
                }
                log("访问文件:${url}")
                try {
                    parseAsset(url)
                } catch (e: FileNotFoundException) {
                    sendError(ctx, HttpResponseStatus.NOT_FOUND, "文件不存在!")
                }
            }
        }else if (msg.method() == HttpMethod.POST){
            if (url == "/login"){
                //解析请求体数据
                val jsonMap = HashMap<String, String>()
                // The decoder reads the form fields from the full request body, and it is
                // destroyed after the loop to release its buffers.
                val decoder = HttpPostRequestDecoder(msg)
                decoder.offer(msg)
                val postData: List<InterfaceHttpData> = decoder.bodyHttpDatas
                for (data in postData) {
                    // Every body part is cast to Attribute, so a part of any other kind throws,
                    // and the exception ends in exceptionCaught closing the channel.
                    val att = data as Attribute
                    jsonMap[att.name] = att.value
                }
                decoder.destroy()
                log("请求体数据:"+jsonMap["account"])
                val userSetting = getSetting()
                // The credentials are compared with the values from getSetting(). A match records
                // the client's IP and answers with JSON; anything else gets a 400.
                if (jsonMap["account"] == userSetting.user_name && jsonMap["password"]== userSetting.password){
                    logins += (ctx.channel().remoteAddress() as InetSocketAddress).address.hostAddress
                    response()
                }else{
                    sendError(ctx, HttpResponseStatus.BAD_REQUEST, "账号或密码错误!")
                }
            }else{
                sendError(ctx, HttpResponseStatus.NOT_FOUND, "访问出错!")
            }
        }
    }
    /**
     * 返回JSON数据到客户端
     */
    private fun response() {
        // Replies with a JSON body whose data field points the client to the player page, then
        // closes the connection once the write completes.
        val map=HashMap<String,String>()
        map["code"]="00"
        map["data"]="/player.html"
        val s = Gson().toJson(map)
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, ByteBufUtil.writeUtf8(this.ctx?.alloc(), s))
        response.headers()
            .set(HttpHeaderNames.CONTENT_TYPE, "text/json")
            .set(HttpHeaderNames.ACCEPT_CHARSET, "UTF-8")
            .set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes())
            .set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE)
        this.ctx?.writeAndFlush(response)?.addListener(ChannelFutureListener.CLOSE)
    }
    /**
     * 解析静态资源
     */
    private fun parseAsset(url:String) {
        // Reads the whole asset into memory: the buffer is sized from available() and filled in
        // 1024-byte chunks, then copied into a Netty buffer for one full response that closes the
        // connection when written.
        val inStream: InputStream = BaseApp.app.assets.open(url)
        val chunk = ByteArray(1024)
        val byteBuffer = ByteBuffer.allocate(inStream.available())
        var readCount: Int
        while (inStream.read(chunk).also { readCount = it } != -1) {
            byteBuffer.put(chunk, 0, readCount)
        }
        inStream.close()
        val responseBuf: ByteBuf = Unpooled.copiedBuffer(byteBuffer.array())
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, responseBuf)
        response.headers()
            .set(HttpHeaderNames.CONTENT_TYPE, getMimeMediaType(url))
            .set(HttpHeaderNames.ACCEPT_CHARSET, "UTF-8")
            .set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes())
            .set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE)
        ctx?.writeAndFlush(response)?.addListener(ChannelFutureListener.CLOSE)
    }

    companion object {
        //已登录客户端的地址
        private val logins: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /**
         * Flat pairs of extension then MIME type, read two entries at a time by getMimeMediaType.
         */
        var mimeMediaTypes =
            arrayOf("htm", "text/html",
                "html", "text/html",
                "gif", "image/gif",
                "jpg", "image/jpeg",
                "png", "image/png",
                "js", "text/javascript",
                "json", "text/json",
                "css", "text/css",
                "ico","image/x-icon")
        private fun getMimeMediaType(fileName: String): String {
            // Takes the text after the last dot: for example, app.js gives js, which matches at
            // index 10 and returns index 11, text/javascript. A name without a dot is used whole
            // as the extension.
            val type = fileName.substring(fileName.lastIndexOf(".")+1,fileName.length)
            var index = 0
            while (index < mimeMediaTypes.size) {
                if (mimeMediaTypes[index] == type) return mimeMediaTypes[index + 1]
                index += 2
            }
            return mimeMediaTypes[0]
        }
        //处理异常
        private fun sendError(ctx: ChannelHandlerContext, status: HttpResponseStatus, content: String) {
            val response =  DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                status,
                Unpooled.copiedBuffer(content, CharsetUtil.UTF_8))
            response.headers()[HttpHeaderNames.CONTENT_TYPE] = "text/plain; charset=UTF-8"
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
        }
    }

}
