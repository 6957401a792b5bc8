/*
 * Shows the name and IDs of the USB device in the shared usbDevice value, and logs that device as
 * JSON.
 */
package logical.thinking.junyucamera.module.camera.activity

import android.widget.TextView
import com.google.gson.Gson
import com.renneza.common.ext.log
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.utils.usbDevice

class DeviceInfoActivity : BaseActivity(R.layout.activity_device_info) {
    override fun initView() {
        super.initView()
        log(Gson().toJson(usbDevice))
        findViewById<TextView>(R.id.tv_version).text = "2.0"
        findViewById<TextView>(R.id.tv_usb_name).text = usbDevice?.productName ?: ""

        // IDs are shown in lowercase hex, so vendor 1133 becomes "VID_46d". A null device leaves
        // both numbers empty.
        findViewById<TextView>(R.id.tv_usb_id).text =
            "VID_" + (usbDevice?.vendorId?.toString(16) ?: "") + "&PID_" + (usbDevice?.productId?.toString(
                16
            ) ?: "")

    }
}
