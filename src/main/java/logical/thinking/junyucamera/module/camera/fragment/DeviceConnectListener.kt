/*
 * Reacts to USB device events for a camera fragment. On attach, it returns early if a preview is
 * running and the UVC service is up. Otherwise it accepts one vendor/product pair, registers that
 * device over HTTP in the background, and opens the camera unless updateCameraDialog reports it
 * handled things. Detach stops the camera, and the other callbacks only log.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.hardware.usb.UsbDevice
import androidx.lifecycle.lifecycleScope
import com.serenegiant.usb.USBMonitor
import com.renneza.common.ext.log
import com.renneza.common.ext.toast
import kotlinx.coroutines.launch
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.uvc.service.UVCService

class DeviceConnectListener(private val fragment: USBCameraFragment) : USBMonitor.OnDeviceConnectListener {
    override fun onAttach(device: UsbDevice) {
        if (RtpService.isPreview() && fragment.isMyServiceRunning(UVCService::class.java)) {
            log("正在运行，无需再次投屏")
            return
        }

        // toString(16) gives hex with no leading zeros, and the result is upper-cased, so vendorId
        // 1679 becomes "68F" to match the check below.
        val vendorId = device.vendorId.toString(16).toUpperCase()
        val productId = device.productId.toString(16).toUpperCase()
        log("onAttach:$vendorId,$productId")


        if (vendorId == "68F" && productId == "3851") {
            // The request runs in the fragment's lifecycle scope, so it does not hold up opening
            // the camera and is cancelled along with the fragment.
            fragment.lifecycleScope.launch {
                try {
                    HttpService.DEVICE.addDevice(
                        device.deviceId.toString(),
                        fragment.userSetting?.address ?: "",
                        "VID_${vendorId}&PID_${productId}",
                        "2.0"
                    )
                } catch (e: Exception) {
                    // a failed device registration does not block the camera
                }
            }

            log("${fragment.usbMonitor.getDeviceInfo(device)}")
            // tryOpen runs only when updateCameraDialog returns false.
            if (!fragment.updateCameraDialog()) {
                fragment.tryOpen(true)
            }
        } else {
            toast("设备不兼容")
        }
    }

    override fun onConnect(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock, createNew: Boolean) {
        log("onConnect")
    }

    override fun onDisconnect(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock) {
        log("onDisconnect")
    }

    override fun onDettach(device: UsbDevice) {
        fragment.stopCamera()
    }

    override fun onCancel(device: UsbDevice) {
        log("onCancel")
    }
}
