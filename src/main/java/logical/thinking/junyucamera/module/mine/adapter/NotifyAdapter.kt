/*
 * Binds each notice to a recycler row with its title, content and creation time, and hides the red
 * marker once it is read; load-more paging comes from the adapter library's module.
 */
package logical.thinking.junyucamera.module.mine.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.entity.Notice

class NotifyAdapter : BaseQuickAdapter<Notice, BaseViewHolder>(R.layout.recycler_item_notify), LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: Notice) {
        if (item != null) {
            helper.setText(com.renneza.common.R.id.tv_title, item.title).setText(R.id.tv_content, item.content)
                .setText(R.id.tv_create_time, item.createTime)
            // Only an isRead of 1 hides the marker; any other value, such as 0, leaves it visible.
            helper.setGone(R.id.iv_red, item.isRead == 1)
        }
    }

}
