/*
 * Click listener that opens the fragment's live dialog through showLiveDialog when a preview runs,
 * behind the shared 1000 ms debounce; LiveClickReset later frees the target's key in limitSet.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast

class LiveClick(val target: View, val fragment: USBCameraFragment): View.OnClickListener {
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

        // Posted before the preview check, so both branches release the key.
        clickHandler.postDelayed(LiveClickReset(System.identityHashCode(target)), 1000)

        // The live dialog opens only while previewing; otherwise only a toast appears.
        if (RtpService.isPreview()) {
            fragment.showLiveDialog()
        } else {
            "请连接摄像头".toast()
        }
    }
}
