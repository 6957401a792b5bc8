/*
 * Shows feedback images as thumbnails. Each row gets two listeners that hold the adapter and that
 * row's ImageInfo: one removes the image from the data, and the other previews the whole list
 * starting at that image.
 */
package logical.thinking.junyucamera.module.mine.adapter

import android.widget.ImageView
import cc.shinichi.library.bean.ImageInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.utils.load

/**
 * 反馈图片：点击删除图标移除，点击图片预览
 */
class FeedbackAdapter : BaseQuickAdapter<ImageInfo, BaseViewHolder>(R.layout.recycler_item_feedback_image) {
    override fun convert(holder: BaseViewHolder, item: ImageInfo) {
        val iv = holder.getView<ImageView>(R.id.iv)
        val ivDelete = holder.getView<ImageView>(R.id.iv_delete)
        iv.load(item.thumbnailUrl)
        // New listener objects are set on every bind, so a recycled row always acts on its current
        // item.
        ivDelete.setOnClickListener(FeedbackImageDeleteClick(ivDelete, this, item))
        iv.setOnClickListener(FeedbackImagePreviewClick(iv, this, item))
    }
}
