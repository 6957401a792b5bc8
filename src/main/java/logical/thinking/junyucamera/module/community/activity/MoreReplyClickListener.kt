/*
 * A tap opens the adapter's child-comment dialog for one ChildReview, unless clickView's identity
 * hash is already in the shared limitSet. A MoreReplyClickRemover posted on clickHandler takes the
 * key out again, so each block always has its release scheduled before the dialog opens.
 */
package logical.thinking.junyucamera.module.community.activity

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet

import logical.thinking.junyucamera.http.entity.ChildReview

/**
 * The key is clickView's identity, not the view passed to onClick.
 */
class MoreReplyClickListener(
    private val clickView: View,
    private val adapter: CommentAdapter,
    private val helper: BaseViewHolder,
    private val item: ChildReview
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Ignore repeated clicks on the same view until the remover runs
        val identityHash = System.identityHashCode(clickView)
        if (limitSet.contains(identityHash)) {
            return
        }
        limitSet.add(identityHash)
        // Clears the key after 1000 ms, so repeat taps never reopen the dialog.
        clickHandler.postDelayed(MoreReplyClickRemover(identityHash), 1000L)
        adapter.openChildCommentDialog(item)
    }
}
