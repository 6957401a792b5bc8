/*
 * Click listener for a reply row in the child-comment dialog: after the shared 1000 ms debounce it
 * hands the reply's author, name and replyCommentId to DialogReplyAdapter.comment, which retargets
 * the dialog's input.
 */
package logical.thinking.junyucamera.module.community.activity

import android.view.View

import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet

import logical.thinking.junyucamera.http.entity.ChildReview

class DialogReplyAdapterClickListener(
    private val clickView: View,
    private val adapter: CommentAdapter.DialogReplyAdapter,
    private val item: ChildReview.Children?
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Ignore repeated clicks on the same view until the remover runs
        val identityHash = System.identityHashCode(clickView)
        if (limitSet.contains(identityHash)) {
            return
        }
        // Added before the remover is posted, so any later tap already finds the key.
        limitSet.add(identityHash)
        // Clears the key after 1000 ms, so taps within one second are dropped.
        clickHandler.postDelayed(DialogReplyAdapterClickRemover(identityHash), 1000L)
        // A null item sends user 0, an empty name and reply id 0.
        adapter.comment(item?.commentUser ?: 0, item?.commentUserName ?: "", item?.replyCommentId ?: 0)
    }
}
