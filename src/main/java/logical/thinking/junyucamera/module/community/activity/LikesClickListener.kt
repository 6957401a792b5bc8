/*
 * Each tap first checks the shared limitSet for clickView's identity hash, then schedules the
 * key's removal on clickHandler, and only then calls the activity's doLikes.
 */
package logical.thinking.junyucamera.module.community.activity

import android.view.View
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet

/**
 * Toggles the like. The one-second guard stops a second request from a double tap.
 */
class LikesClickListener(
    private val clickView: View, private val activity: DynamicDetailActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The return@onClick inside run and apply leaves the whole onClick, so a blocked tap never
        // reaches doLikes.
        activity.run {
            // 阻止1秒内双击
            System.identityHashCode(clickView).apply {
                // The key stays in limitSet for 1000 ms, so repeat taps return early.
                if (limitSet.contains(this@apply)) return@onClick
                else limitSet.add(this@apply)
                // The lambda captures the same Int, so it removes exactly the key added above.
                clickHandler.postDelayed({ limitSet.remove(this@apply) }, 1000)
            }
            doLikes()
        }
    }
}
