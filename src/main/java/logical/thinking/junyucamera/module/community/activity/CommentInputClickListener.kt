/*
 * Click listener on the detail screen that moves to the comment box and resets the reply target to
 * the post's author. It runs inside activity.run, so userId and dynamicDetail are the activity's
 * own members.
 */
package logical.thinking.junyucamera.module.community.activity

import android.view.View
import android.widget.EditText
import com.blankj.utilcode.util.KeyboardUtils
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import logical.thinking.junyucamera.R

/**
 * Focuses the comment box, opens the keyboard and targets the author's userId, which is 0 when
 * dynamicDetail is null.
 */
class CommentInputClickListener(
    private val clickView: View, private val activity: DynamicDetailActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.run {
            // 阻止1秒内双击
            System.identityHashCode(clickView).apply {
                // The key is clickView's identity hash in the shared limitSet. A repeat tap within
                // 1000 ms returns early.
                if (limitSet.contains(this@apply)) return@onClick
                else limitSet.add(this@apply)
                // A lambda is posted here rather than a named remover, capturing the same hash
                // value.
                clickHandler.postDelayed({ limitSet.remove(this@apply) }, 1000)
            }
            findViewById<EditText>(R.id.et_comment_input).requestFocus()
            KeyboardUtils.showSoftInput(findViewById<EditText>(R.id.et_comment_input))
            // Overwrites any earlier reply target, so the next comment addresses the author.
            userId = dynamicDetail?.userId ?: 0
        }
    }
}
