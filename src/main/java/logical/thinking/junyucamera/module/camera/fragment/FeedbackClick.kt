/*
 * Click listener that opens FeedbackActivity from the camera fragment, using the shared 1000 ms
 * debounce keyed on the target's identity hash; FeedbackClickReset frees the key.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import logical.thinking.junyucamera.module.mine.activity.FeedbackActivity

class FeedbackClick(val target: View, val fragment: USBCameraFragment): View.OnClickListener {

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

        // Scheduled before startActivity, so the release does not depend on the navigation call
        // succeeding.
        clickHandler.postDelayed(FeedbackClickReset(System.identityHashCode(target)), 1000)

        // Feedback opens whatever the preview state is.
        fragment.startActivity(FeedbackActivity::class.java)
    }
}
