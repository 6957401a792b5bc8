/*
 * Click listener that aims the next reply at one child review. It stores the review's reply
 * comment id and commenting user on the CommentAdapter and puts the user's name in the input hint.
 * Repeat clicks within one second are dropped through limitSet.
 */
package logical.thinking.junyucamera.module.community.activity

import android.view.View
import android.widget.EditText

import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet

import kotlin.jvm.internal.Ref

import logical.thinking.junyucamera.http.entity.ChildReview

class OpenChildCommentDialogReplyClickListener(
    private val clickView: View,
    private val adapter: CommentAdapter,
    private val item: ChildReview,
    private val input: Ref.ObjectRef<EditText>
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Ignore repeated clicks on the same view until the remover runs
        val identityHash = System.identityHashCode(clickView)
        if (limitSet.contains(identityHash)) {
            return
        }
        limitSet.add(identityHash)
        clickHandler.postDelayed(OpenChildCommentDialogClickRemover(identityHash), 1000L)
        // A null reply comment id or user is stored as 0.
        adapter.mReplyCommentId = item.replyCommentId ?: 0
        adapter.mUserId = item.commentUser ?: 0
        // input is a Ref, so the EditText it holds when the click happens is used, and a null
        // element skips the hint.
        input.element?.hint = "回复 ${item.commentUserName}:"
    }
}
