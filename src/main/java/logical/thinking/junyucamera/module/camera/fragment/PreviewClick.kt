/*
 * Click listener that logs the fragment's previewPath and opens its preview dialog only when that
 * path is non-empty, behind the shared 1000 ms debounce; PreviewClickReset frees the key.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.log

class PreviewClick(val target: View, val fragment: USBCameraFragment):View.OnClickListener {

    /**
     * Repeat clicks on the target are ignored for 1000 ms after an accepted one.
     */
    override fun onClick(view: View?) {
        // Unlike the camera buttons, this one never checks RtpService.isPreview(), so it acts
        // whether or not a preview is running.
        System.identityHashCode(target).let {
            if (limitSet.contains(it)) {

                return
            }

            limitSet.add(it)
        }

        clickHandler.postDelayed(PreviewClickReset(System.identityHashCode(target)), 1000)

        "点击预览:${fragment.previewPath}".log()
        // With an empty path the click only logs and shows no dialog.
        if (fragment.previewPath.isNotEmpty()) {
            fragment.showPreviewDialog()
        }
    }
}
