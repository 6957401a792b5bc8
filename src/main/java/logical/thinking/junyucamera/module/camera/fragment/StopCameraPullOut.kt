/*
 * Calls the pull-out HTTP endpoint with the USB device id as a string, or null when there is no
 * device.
 */
package logical.thinking.junyucamera.module.camera.fragment

import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.utils.usbDevice

internal suspend fun pullOutDevice() {
    //设备下线
    HttpService.DEVICE.pullOut(usbDevice?.deviceId?.toString())
}
