/*
 * List adapter for a post's comments and the bottom-sheet dialog that shows one comment's replies.
 * convert binds each ChildReview, previews at most two children through the inner ReplyAdapter,
 * and wires listeners that report a reply target through onComment or open the dialog.
 * openChildCommentDialog builds the dialog, resets paging, and sets mReplyCommentId and mUserId,
 * the shared reply target that DialogReplyAdapter.comment overwrites and the send button reads.
 * The dialog's adapter and counter are kept in rv_adapter and total_comment_tv so code outside
 * that method can reach them.
 */
package logical.thinking.junyucamera.module.community.activity

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renneza.common.base.CommonBaseActivity
import com.renneza.common.ext.orZero
import com.renneza.common.ext.toast
import com.renneza.common.http.errorMainContext

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.entity.ChildReview
import logical.thinking.junyucamera.utils.loadAvatar

/**
 * Comments of a post; [onComment] gets the reply target picked in the list.
 */
class CommentAdapter(private val onComment: (userId: Int, beCommentUser: String, commentId: Int) -> Unit) :
    BaseQuickAdapter<ChildReview, BaseViewHolder>(R.layout.recycler_item_comment) {

    /**
     * Comment id the dialog's send targets; set when the dialog opens and replaced when a reply in
     * it is tapped.
     */
    var mReplyCommentId = 0
    /**
     * User id paired with mReplyCommentId, changed at the same moments.
     */
    var mUserId = 0
    var pageIndex = 1
    var pageSize = 10
    /**
     * Null until the first dialog opens; each new dialog replaces it and total_comment_tv with its
     * own views.
     */
    var rv_adapter: DialogReplyAdapter? = null
    var total_comment_tv: TextView? = null

    override fun convert(holder: BaseViewHolder, item: ChildReview) {
        loadAvatar(holder.getView(R.id.iv_comment_avatar), item.commentUserPic)
        holder.setText(R.id.tv_comment_name, item.commentUserName)
            .setText(R.id.tv_comment_content, item.content)
            .setText(R.id.tv_comment_time, item.commentTime)
            .setText(R.id.tv_reply_num, "${item.commentNum.orZero()}条回复")
            .setGone(R.id.tv_more_reply, item.children.isNullOrEmpty())
        // Tapping the content reports the comment's author, name and id; null fields become 0 or
        // an empty string.
        holder.getView<TextView>(R.id.tv_comment_content).setOnClickListener {
            onComment(item.commentUser ?: 0, item.commentUserName ?: "", item.commentId ?: 0)
        }
        holder.getView<RecyclerView>(R.id.rv_reply).apply {
            // A fresh layout manager and adapter are created on every bind, so recycled rows never
            // reuse another item's replies.
            layoutManager = LinearLayoutManager(context)
            // take(2) caps the preview at two replies; a null children list passes null to
            // setNewData.
            adapter = ReplyAdapter().apply { setNewData(item.children?.take(2)?.toMutableList()) }
        }
        holder.getView<View>(R.id.tv_more_reply).apply { setOnClickListener(MoreReplyClickListener(this, this@CommentAdapter, holder, item)) }
        holder.getView<View>(R.id.tv_reply_num).apply { setOnClickListener(ReplyNumClickListener(this, this@CommentAdapter, holder, item)) }
    }

    fun openChildCommentDialog(item: ChildReview) {
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_child_comment, null)
        dialog.setContentView(view)
        // Held in a Ref.ObjectRef so the click listeners share one reference to the reply box.
        val input = Ref.ObjectRef<EditText>()
        input.element = view.findViewById(R.id.et_reply)
        mReplyCommentId = item.commentId ?: 0
        mUserId = item.commentUser ?: 0
        pageIndex = 1
        view.findViewById<View>(R.id.iv_close).apply { setOnClickListener(OpenChildCommentDialogDismissListener(this, dialog)) }
        view.findViewById<TextView>(R.id.tv_comment_content).apply {
            text = "${item.commentUserName}: ${item.content}"
            setOnClickListener(OpenChildCommentDialogReplyClickListener(this, this@CommentAdapter, item, input))
        }
        total_comment_tv = view.findViewById(R.id.total_comment_tv)
        rv_adapter = DialogReplyAdapter(input.element)
        view.findViewById<RecyclerView>(R.id.rv_reply).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = rv_adapter
        }
        view.findViewById<View>(R.id.tv_send).setOnClickListener {
            val comment = Ref.ObjectRef<String>()
            comment.element = input.element.text.toString().trim()
            if (comment.element.isBlank()) return@setOnClickListener toast("输入不可为空")
            (context as CommonBaseActivity).showProgress()
            (context as CommonBaseActivity).lifecycleScope.launch {
                // mReplyCommentId and mUserId are read when the coroutine runs, so the latest
                // tapped reply is the target, while item.commentId stays the dialog's root
                // comment.
                sendComment(mReplyCommentId, mUserId, comment, item.commentId ?: 0, input.element)
            }
        }
        getChildComment(item.commentId.toString())
        dialog.show()
    }

    /**
     * Casts context to CommonBaseActivity, so the adapter must sit in such an activity or the cast
     * throws ClassCastException.
     */
    fun getChildComment(id: String) {
        (context as CommonBaseActivity).lifecycleScope.launch(errorMainContext) { fetchChildComments(id) }
    }

    /** Replies shown under a comment; a tap makes the reply the target of the post's input. */
    inner class ReplyAdapter : BaseQuickAdapter<ChildReview.Children, BaseViewHolder>(R.layout.recycler_item_reply) {
        override fun convert(holder: BaseViewHolder, item: ChildReview.Children) {
            holder.setText(R.id.tv_reply, "${item.commentUserName}: ${item.content}")
            holder.itemView.setOnClickListener(ReplyAdapterClickListener(holder.itemView, this, item))
        }

        /**
         * Forwards the tapped reply straight to the outer onComment, leaving mUserId and
         * mReplyCommentId unchanged.
         */
        fun comment(userId: Int, userName: String, replyCommentId: Int) = onComment(userId, userName, replyCommentId)
    }

    /** Replies in the child-comment dialog; a tap makes the reply the target of the dialog's input. */
    inner class DialogReplyAdapter(private val input: EditText) :
        BaseQuickAdapter<ChildReview.Children, BaseViewHolder>(R.layout.recycler_item_reply) {
        override fun convert(holder: BaseViewHolder, item: ChildReview.Children) {
            holder.setText(R.id.tv_reply, "${item.commentUserName}: ${item.content}")
            holder.itemView.setOnClickListener(DialogReplyAdapterClickListener(holder.itemView, this, item))
        }

        /**
         * Unlike ReplyAdapter.comment, this changes the dialog's reply target in the outer
         * adapter's fields and updates the input hint instead of calling onComment.
         */
        fun comment(userId: Int, userName: String, replyCommentId: Int) {
            mUserId = userId
            mReplyCommentId = replyCommentId
            input.hint = "回复 $userName:"
        }
    }
}
