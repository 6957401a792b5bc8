/*
 * After the shared one-second tap guard, this resets the activity's reply state so the next
 * comment goes to the dynamic's author. It writes userName and beCommentId directly on the
 * DynamicDetailActivity and rewrites the input hint to match.
 */
package logical.thinking.junyucamera.module.community.activity

import android.view.View
import android.widget.EditText
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import logical.thinking.junyucamera.R

/**
 * Switches the reply target back to the dynamic's author and resets beCommentId to 0.
 */
class ReplyToAuthorClickListener(
    private val clickView: View, private val activity: DynamicDetailActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.run {
            // 阻止1秒内双击
            System.identityHashCode(clickView).apply {
                // Taps within one second of the last one are ignored.
                if (limitSet.contains(this@apply)) return@onClick
                else limitSet.add(this@apply)
                clickHandler.postDelayed({ limitSet.remove(this@apply) }, 1000)
            }
            // The template always yields a String; a null dynamicDetail or a null nickName gives
            // the four letters null.
            userName = "${dynamicDetail?.nickName}"
            beCommentId = 0
            findViewById<EditText>(R.id.et_comment_input).run {
                // The hint is changed only if it is already non-blank; an empty or blank hint
                // stays as it is.
                if (!hint.isNullOrBlank()) {
                    // The hint becomes 回复 followed by userName, naming the author as the reply
                    // target.
                    setHint("回复$userName")
                }
            }
        }
    }
}
