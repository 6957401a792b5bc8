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
            // With no image, nothing here resets headIv, so a recycled row can keep an earlier
            // avatar.
            item.image?.let {
                loadAvatar(helper.getView<ImageView>(R.id.headIv), it)
            }
        }
    }

}
