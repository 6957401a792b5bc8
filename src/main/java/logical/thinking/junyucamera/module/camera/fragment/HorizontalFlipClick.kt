/*
 * Click listener that mirrors the camera preview left to right. After claiming the target's key in
 * limitSet and posting HorizontalFlipClickReset for 1000 ms, it checks RtpService.isPreview().
 * With a preview it toggles userSetting.isHorizontal, pushes both flip flags to the openglview and
 * saves through setSetting; otherwise it only shows a toast.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import com.pedro.rtplibrary.view.OpenGlView
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.utils.setSetting

class HorizontalFlipClick(val target: View, val fragment: USBCameraFragment): View.OnClickListener {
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

        clickHandler.postDelayed(HorizontalFlipClickReset(System.identityHashCode(target)), 1000)

        //翻转
        if (RtpService.isPreview()) {

            // A null userSetting skips the flip; the key still clears because the reset is already
            // posted.
            val userSetting = fragment.userSetting ?: return
            userSetting.isHorizontal = !userSetting.isHorizontal
            // Only the horizontal flag changes; the stored vertical flag is passed as it is.
            fragment.requireView().findViewById<OpenGlView>(R.id.openglview).setCameraFlip(userSetting.isHorizontal, userSetting.isVertical)
            // Saving after setCameraFlip keeps the stored flag equal to what the view was given.
            setSetting(userSetting)
        } else {
            "请连接摄像头".toast()
        }
    }
}
