/*
 * Click listener that toggles the beauty filter on the camera preview. Each accepted click first
 * claims the target's identity hash in the shared limitSet and posts a BeautyClickReset to
 * clickHandler, which frees the key 1000 ms later. With a preview running it flips
 * userSetting.isBeauty, updates the tv_beauty label, swaps the filter at
 * RtpService.FILTER_BEAUTIFUL and persists the setting through setSetting. With no preview it only
 * shows a toast.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import android.widget.TextView
import com.pedro.encoder.input.gl.render.filters.BeautyFilterRender
import com.pedro.encoder.input.gl.render.filters.NoFilterRender
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.utils.setSetting

class BeautyClick(val target: View, val fragment: USBCameraFragment): View.OnClickListener {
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

        // Posted before the preview check, so the key clears on every path, including the toast
        // branch.
        clickHandler.postDelayed(BeautyClickReset(System.identityHashCode(target)), 1000)

        //美颜
        if (RtpService.isPreview()) {

            // A null userSetting skips the toggle; the key still clears because the reset is
            // already posted.
            val userSetting = fragment.userSetting ?: return
            userSetting.isBeauty = !userSetting.isBeauty
            // The label's selected state mirrors the new beauty flag.
            fragment.requireView().findViewById<TextView>(R.id.tv_beauty).isSelected = userSetting.isBeauty

            // Either way index 1 receives a filter: BeautyFilterRender when on, NoFilterRender
            // when off.
            if (userSetting.isBeauty) {
                RtpService.addFilter(RtpService.FILTER_BEAUTIFUL, BeautyFilterRender())
            } else {
                RtpService.addFilter(RtpService.FILTER_BEAUTIFUL, NoFilterRender())
            }
            // Saved only after the label and filter are updated.
            setSetting(userSetting)

        } else {
            "请连接摄像头".toast()
        }
    }
}
