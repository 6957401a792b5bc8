package logical.thinking.junyucamera.module.mine.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.entity.Follow
import logical.thinking.junyucamera.utils.loadAvatar

class FollowingAdapter : BaseQuickAdapter<Follow, BaseViewHolder>(R.layout.recycler_item_following), LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: Follow) {
        if (item != null) {
            helper.setText(R.id.nameTv, item.nickName)
            // With no image the default avatar is shown, so a recycled row never keeps an earlier one.
            loadAvatar(helper.getView<ImageView>(R.id.headIv), item.image)
        }
    }

}
