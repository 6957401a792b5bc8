package logical.thinking.junyucamera.module.community.fragment

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.entity.DynamicCategory

/**
 * Uses the same hot-label layout as LiveTypeLabelAdapter, labelled with DynamicCategory.name. Null
 * items leave the row unbound.
 */
class TabLabelAdapter :
    BaseQuickAdapter<DynamicCategory, BaseViewHolder>(R.layout.recycler_item_hot_label) {

    override fun convert(helper: BaseViewHolder, item: DynamicCategory) {
        item?.let { 
            helper.setText(R.id.tv_label, it.name)
        }
    }
}
