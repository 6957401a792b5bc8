/*
 * Binds each DynamicDetail into one feed row of recycler_item_tab_content1, and LoadMoreModule
 * adds paging. convert first fills the text fields. It then sets the selected and visible states
 * from the integer flags isFollow, isLike and isRefined. Last, it picks the media preview from
 * contentType: "2" is a video frame from the first URL, "1" is the first picture, and anything
 * else hides the preview. Rows are recycled, so every view's visibility is set in both branches
 * and a row never keeps a previous item's state.
 */
package logical.thinking.junyucamera.module.community.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.renneza.common.ext.orZero

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.entity.DynamicDetail
import logical.thinking.junyucamera.utils.getVideoFrame
import logical.thinking.junyucamera.utils.load
import logical.thinking.junyucamera.utils.loadAvatar
import logical.thinking.junyucamera.utils.cache.ProxyVideoCacheManager

class TabContentAdapter :
    BaseQuickAdapter<DynamicDetail, BaseViewHolder>(R.layout.recycler_item_tab_content1), LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: DynamicDetail) {
        if (item == null) return
        // likes and comments that are null show as "0" through orZero. The follow label uses the
        // first text only when isFollow is 1; 0 and null both get the other text.
        helper.setText(R.id.tv_user_name, item.nickName)
            .setText(R.id.tv_content, item.content)
            .setText(R.id.tv_time, item.createTime)
            .setText(R.id.tv_good_num, item.likes.orZero().toString())
            .setText(R.id.tv_comment_num, item.comments.orZero().toString())
            .setText(R.id.tv_follow, if (item.isFollow == 1) "已关注" else "+关注")

        val locationTv = helper.getView<TextView>(R.id.tv_location)
        val goodIv = helper.getView<ImageView>(R.id.iv_good)
        val goodTv = helper.getView<TextView>(R.id.tv_good_num)
        val followTv = helper.getView<TextView>(R.id.tv_follow)
        // Three cases: isFollow 1 gives a selected, visible button; 0 gives an unselected, visible
        // one; null hides the button entirely.
        followTv.isSelected = item.isFollow == 1
        followTv.visibility = if (item.isFollow == null) View.GONE else View.VISIBLE

		val topIv = helper.getView<ImageView>(R.id.tv_top);

        if (item.isRefined == 1) {
            topIv.visibility = View.VISIBLE
        } else {
            topIv.visibility = View.GONE
        }

        // 点赞状态
        goodIv.isSelected = item.isLike == 1
        // The thumb icon and its count share one selected state, so both highlight together when
        // isLike is 1.
        goodTv.isSelected = item.isLike == 1

        // 地址显示,无则隐藏
        if (item.position.isNullOrBlank()) {
            locationTv.visibility = View.GONE
        } else {
            locationTv.visibility = View.VISIBLE
            locationTv.text = item.position
        }

        if (item.contentType == "2") {
            helper.setGone(R.id.iv_content_picture, false)
            helper.setGone(R.id.play_iv, false)
            // pictureOrVideo holds comma-separated URLs and only the first is used, e.g.
            // "a.mp4,b.mp4" gives "a.mp4"; a null field stays null.
            val pictureUrl = item.pictureOrVideo?.split(",")?.first()
            val cacheServer = ProxyVideoCacheManager.getProxy(context)
            cacheServer.getProxyUrl(pictureUrl)
            // For videos the row shows a still frame from the first URL with the play icon over
            // it, not the playing video.
            getVideoFrame(pictureUrl, helper.getView<ImageView>(R.id.iv_content_picture))
        } else if (item.contentType == "1") {
            helper.setGone(R.id.iv_content_picture, false)
            helper.setGone(R.id.play_iv, true)
            val pictureUrl = item.pictureOrVideo?.split(",")?.first()
            // When pictureOrVideo is null, no image load is started.
            if (pictureUrl != null) {
                helper.getView<ImageView>(R.id.iv_content_picture).load(pictureUrl)
            }
        } else {
            // Any other contentType, including null, hides both the picture and the play icon.
            helper.setGone(R.id.iv_content_picture, true)
            helper.setGone(R.id.play_iv, true)
        }

        // 九宫格
        if (item.pictureOrVideo.isNullOrBlank()) helper.setGone(R.id.rv_picture, true)
        else helper.setGone(R.id.rv_picture, false)


        // 用户头像
        helper.getView<ImageView>(R.id.iv_head).loadAvatar(item.userPic)
    }

}
