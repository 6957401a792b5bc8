/*
 * Binds LiveType entries to label rows. BaseQuickAdapter inflates recycler_item_hot_label for each
 * row and calls convert, which writes typeName into tv_label. No click handling is set here.
 */
package logical.thinking.junyucamera.module.community.fragment

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.entity.LiveType

/**
 * Shows each LiveType's typeName in the shared hot-label layout. Null items leave the row unbound.
 */
class LiveTypeLabelAdapter :
    BaseQuickAdapter<LiveType, BaseViewHolder>(R.layout.recycler_item_hot_label) {

    override fun convert(helper: BaseViewHolder, item: LiveType) {
        item?.let { 
            helper.setText(R.id.tv_label, it.typeName)
        }
    }
}
