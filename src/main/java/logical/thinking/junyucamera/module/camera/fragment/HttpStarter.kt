/*
 * Shows the address of this device's local HTTP server as a QR code and then starts the server. On
 * the main dispatcher it logs the LAN address, renders the same URL as a 500x500 QR bitmap and
 * shows it in a centred dialog. The dialog is kept in codeDialog so the "close" message handler
 * can dismiss it.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.Gravity
import android.widget.ImageView
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.renneza.common.ext.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.utils.CodeUtil
import logical.thinking.junyucamera.utils.load

suspend fun USBCameraFragment.startHttp() {
        withContext(Dispatchers.Main) {
            val url = StringBuilder()
            // If userSetting is null, the safe call gives null and StringBuilder appends the text
            // "null" as the port.
            url.append("局域网地址:http://").append(getLocalIPAddress()).append(":")
                .append(userSetting?.http_port).toString().log()
            val qrUrl = StringBuilder()
            qrUrl.append("http://").append(getLocalIPAddress()).append(":")
                .append(userSetting?.http_port)
            //生成二维码
            val qrCode = CodeUtil.createQRCode(qrUrl.toString(), 500, 500)
            codeDialog = DialogPlus.newDialog(context).setGravity(Gravity.CENTER)
                .setPadding(8, 8, 8, 8)
                .setOnDismissListener { }
                .setContentHolder(ViewHolder(R.layout.dialog_code))
                .create()
            // The view is looked up only after create(), because the content layout is inflated
            // when the dialog is built.
            val code: ImageView = codeDialog?.findViewById(R.id.code_iv) as ImageView
            code.load(qrCode)
            codeDialog?.show()
        }

        // This runs after withContext returns, so the server starts only once the dialog has been
        // shown.
        server.start()
}
