/*
 * Shows each chat message string as one row of recycler_item_live_chat by setting it into
 * content_tv.
 */
package logical.thinking.junyucamera.module.community.activity

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

import logical.thinking.junyucamera.R

class LiveChatAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.recycler_item_live_chat) {

    override fun convert(helper: BaseViewHolder, item: String) {
        // BufferType.NORMAL stores the text as plain, not spannable or editable.
        helper.getView<TextView>(R.id.content_tv).setText(item, TextView.BufferType.NORMAL)
    }
}
