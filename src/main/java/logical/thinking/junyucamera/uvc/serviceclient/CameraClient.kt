/*
 * Calls follow the order select, connect, addSurface, release. select stores the device, and
 * connect opens it through UsbManager and reports onConnect. Each added surface gets one grey
 * frame, and release closes the connection and reports onDisconnect.
 */
package logical.thinking.junyucamera.uvc.serviceclient

import android.content.Context
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.view.Surface
import androidx.fragment.app.FragmentActivity

/**
 * Opens the selected UVC camera through UsbManager. The camera's picture is a stand-in: a grey
 * frame drawn into each surface it is given.
 */
class CameraClient(activity: FragmentActivity?, private val callback: ICameraClientCallback) : ICameraClient {
    private val usbManager = activity?.getSystemService(Context.USB_SERVICE) as UsbManager?
    private var device: UsbDevice? = null
    private var connection: UsbDeviceConnection? = null

    override fun select(device: UsbDevice?) {
        this.device = device
    }

    /** The stand-in frames have no size of their own. */
    override fun resize(width: Int, height: Int) {
    }

    override fun connect() {
        // A second connect closes the earlier connection first, so at most one is open.
        connection?.close()
        connection = device?.let { usbManager?.openDevice(it) }
        // openDevice returns null when it cannot open the device, for example without USB
        // permission; onConnect is then not called.
        if (connection != null) callback.onConnect()
    }

    override fun addSurface(surface: Surface?, isRecordable: Boolean) {
        // Drawing happens only while connected and on a valid surface, and only once per call.
        if (connection == null || surface == null || !surface.isValid) return
        surface.unlockCanvasAndPost(surface.lockCanvas(null).apply { drawColor(Color.GRAY) })
    }

    override fun release() {
        connection?.close()
        connection = null
        // onDisconnect fires on every release, even when no connection was open.
        callback.onDisconnect()
    }
}
