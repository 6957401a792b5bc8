/*
 * Wraps the activity's comment() call in the shared tap guard, so comment() runs only on the tap
 * that added the key. For example, a second tap 300 ms later finds the key and returns before
 * comment(), while a tap at 1100 ms sends again.
 */
package logical.thinking.junyucamera.module.community.activity

import android.view.View
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet

/**
 * Sends the comment. It uses the same one-second tap guard keyed on clickView's identity hash.
 */
class SendCommentClickListener(
    private val clickView: View, private val activity: DynamicDetailActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.run {
            // 阻止1秒内双击
            System.identityHashCode(clickView).apply {
                // While the key is in limitSet, the tap is dropped until the delayed removal.
                if (limitSet.contains(this@apply)) return@onClick
                else limitSet.add(this@apply)
                clickHandler.postDelayed({ limitSet.remove(this@apply) }, 1000)
            }
            comment()
        }
    }
}
