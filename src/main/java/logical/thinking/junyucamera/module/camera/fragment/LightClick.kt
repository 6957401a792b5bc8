/*
 * Click listener that toggles the flashlight while the camera preview runs. It shares the 1000 ms
 * debounce: the target's identity hash goes into limitSet and LightClickReset removes it. The flag
 * lives in userSetting.isLight, is sent to FlashlightUtils and persisted via setSetting; without a
 * preview only a toast appears.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import com.blankj.utilcode.util.FlashlightUtils
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import logical.thinking.junyucamera.utils.setSetting

/**
 *  desc   : 闪光灯
 */

class LightClick(val target: View, val fragment: USBCameraFragment): View.OnClickListener {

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

        // Scheduled before the preview check, so the toast branch also releases the key after 1000
        // ms.
        clickHandler.postDelayed(LightClickReset(System.identityHashCode(target)), 1000)
        //闪光灯
        if (RtpService.isPreview()) {

            // A null userSetting leaves the flash untouched; the key still clears because the
            // reset is already posted.
            val userSetting = fragment.userSetting ?: return
            userSetting.isLight = !userSetting.isLight
            // The toggled flag drives the flashlight, then the same value is saved.
            FlashlightUtils.setFlashlightStatus(userSetting.isLight)
            setSetting(userSetting)
        } else {
            "请连接摄像头".toast()
        }
    }
}
