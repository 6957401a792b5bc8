/*
 * The camera operations the app calls, implemented by CameraClient: pick a device, size, connect,
 * attach surfaces and release.
 */
package logical.thinking.junyucamera.uvc.serviceclient

import android.hardware.usb.UsbDevice
import android.view.Surface

interface ICameraClient {
    fun select(device: UsbDevice?)
    fun resize(width: Int, height: Int)
    fun connect()
    fun addSurface(surface: Surface?, isRecordable: Boolean)
    fun release()
}
