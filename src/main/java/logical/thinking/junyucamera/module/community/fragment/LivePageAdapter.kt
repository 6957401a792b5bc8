/*
 * Binds each Live item into recycler_item_live_page: a cover image with bg_ct as fallback, an
 * avatar, an online or offline label, a nickname and a level badge. LoadMoreModule adds the
 * library's load-more paging to the list.
 */
package logical.thinking.junyucamera.module.community.fragment

import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.entity.Live
import logical.thinking.junyucamera.utils.load
import logical.thinking.junyucamera.utils.loadAvatar

class LivePageAdapter : BaseQuickAdapter<Live, BaseViewHolder>(R.layout.recycler_item_live_page), LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: Live) {
        if (item != null) {
            helper.getView<ImageView>(R.id.iv_live_post).load(item.picture, R.drawable.bg_ct)
            loadAvatar(helper.getView(R.id.iv_live_avatar), item.headPic)
            // Only liveStatus 0 shows "在线"; any other value shows "离线".
            helper.getView<TextView>(R.id.tv_live_state).text = if (item.liveStatus == 0) "在线" else "离线"
            helper.setText(R.id.tv_live_name, item.nickName)
            try{
                // A missing level shows LV1, and if toInt throws, the catch also falls back to
                // LV1; a level of 3 gives "LV3".
                helper.setText(R.id.tv_level, "LV" + (item.level?.toInt() ?: 1))
            }catch (e :Exception){
                e.printStackTrace()
                helper.setText(R.id.tv_level, "LV" + 1.toString())
            }
        }
    }
}
