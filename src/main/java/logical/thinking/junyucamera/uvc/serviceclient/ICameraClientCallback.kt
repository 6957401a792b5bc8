/*
 * Connection events CameraClient reports back: after opening the device, and on release.
 */
package logical.thinking.junyucamera.uvc.serviceclient

interface ICameraClientCallback {
    fun onConnect()
    fun onDisconnect()
}
