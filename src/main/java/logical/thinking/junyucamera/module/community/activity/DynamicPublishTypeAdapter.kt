/*
 * Shows each DynamicCategory as a list row by putting its name into the tv view of
 * recycler_item_dynamic_publish_type.
 */
package logical.thinking.junyucamera.module.community.activity

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.entity.DynamicCategory

class DynamicPublishTypeAdapter : BaseQuickAdapter<DynamicCategory, BaseViewHolder>(R.layout.recycler_item_dynamic_publish_type) {
    override fun convert(helper: BaseViewHolder, item: DynamicCategory) {
        item?.let {
            // Only the name is bound, and no click handling is set here.
            helper.setText(R.id.tv, it.name)
        }
    }
}
