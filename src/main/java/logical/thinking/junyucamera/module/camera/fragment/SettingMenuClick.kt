/*
 * Click listener for the settings button, with SettingMenuClickReset releasing its debounce key
 * after 1000 ms. Without a preview it opens SettingActivity straight away. With one it shows a
 * PopupMenu anchored to mSetting and inflated from menu_camera, whose items open SettingActivity,
 * call fragment.stopCamera or open DeviceInfoActivity.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.module.camera.activity.DeviceInfoActivity
import logical.thinking.junyucamera.module.camera.activity.SettingActivity

/**
 *  desc   : 设置、离开
 */

class SettingMenuClick(val target: View, val fragment: USBCameraFragment): View.OnClickListener {

    /**
     * Clicks on the same target within 1000 ms of an accepted one are ignored; the key is the
     * target's identity hash in the shared limitSet.
     */
    override fun onClick(view: View?) {
        System.identityHashCode(target).let {
            if (limitSet.contains(it)) {

                return
            }

            limitSet.add(it)
        }

        clickHandler.postDelayed(SettingMenuClickReset(System.identityHashCode(target)), 1000)


        // Without a preview, settings open directly and no menu is shown.
        if (!RtpService.isPreview()) {
            fragment.startActivity(SettingActivity::class.java)

        } else {
            // requireContext and requireView throw if the fragment is detached or has no view, and
            // the anchor must exist in that view.
            val popWindow = PopupMenu(fragment.requireContext(), fragment.requireView().findViewById<ImageView>(R.id.mSetting))

            // With no activity the safe calls skip inflation, leaving the popup menu with no
            // items.
            fragment.activity?.menuInflater?.inflate(R.menu.menu_camera, popWindow.menu)
            popWindow.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.usb_setting -> {
                        fragment.startActivity(SettingActivity::class.java)
                    }

                    R.id.usb_leave -> {
                        fragment.stopCamera()
                    }

                    R.id.usb_info -> {
                        fragment.startActivity(DeviceInfoActivity::class.java)
                    }
                }
                // Returns true for every item, so unmatched ids also count as handled.
                return@setOnMenuItemClickListener true
            }

            popWindow.show()
        }

    }
}
