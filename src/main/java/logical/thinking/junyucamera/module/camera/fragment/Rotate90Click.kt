/*
 * Click listener that toggles the fragment's manual 90-degree rotation during preview. It claims
 * the target's key in limitSet and posts Rotate90ClickReset to free it after 1000 ms, then flips
 * manualRotation90 and calls RtpService.resize with curAngle and defaultBack. The setting object
 * is saved but not modified here, so the rotation flag lives on the fragment.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import logical.thinking.junyucamera.utils.setSetting

class Rotate90Click(val target: View, val fragment: USBCameraFragment): View.OnClickListener {
    /**
     * Repeat clicks on the target are ignored for 1000 ms after an accepted one.
     */
    override fun onClick(view: View?) {
        System.identityHashCode(target).let {
            if (limitSet.contains(it)) {

                return
            }

            limitSet.add(it)
        }

        clickHandler.postDelayed(Rotate90ClickReset(System.identityHashCode(target)), 1000)

        if (RtpService.isPreview()) {

            // userSetting is used only for the save, but a null one still stops the rotation
            // toggle.
            val userSetting = fragment.userSetting ?: return
            //切换手动旋转90度
            fragment.manualRotation90 = !fragment.manualRotation90
            // The current angle and defaultBack are reapplied together with the flipped rotation
            // flag.
            RtpService.resize(fragment.curAngle, fragment.defaultBack, fragment.manualRotation90)
            setSetting(userSetting)
        } else {
            "请连接摄像头".toast()
        }
    }
}
