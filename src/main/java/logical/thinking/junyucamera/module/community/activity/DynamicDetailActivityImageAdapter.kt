/*
 * Adapts ImageInfo items for a nine-grid image view: each cell shows the item's thumbnail URL, and
 * a tap opens the ImagePreview viewer on the whole list at the tapped index. While an original
 * image loads, progress callbacks write the value into the bar and text of the circular progress
 * layout.
 */
package logical.thinking.junyucamera.module.community.activity

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import cc.shinichi.library.ImagePreview
import cc.shinichi.library.bean.ImageInfo
import cc.shinichi.library.view.listener.OnOriginProgressListener
import com.google.gson.Gson
import com.jaeger.ninegridimageview.NineGridImageViewAdapter
import com.renneza.common.ext.log
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.utils.load

class DynamicDetailActivityImageAdapter : NineGridImageViewAdapter<ImageInfo>() {
    override fun onDisplayImage(context: Context?, imageView: ImageView?, photo: ImageInfo?) {
        // A null imageView skips loading, and a null photo passes a null URL to load.
        imageView?.load(photo?.thumbnailUrl)
    }

    override fun generateImageView(context: Context?): ImageView {
        // Only delegates, so each cell is whatever ImageView the base class creates.
        return super.generateImageView(context)
    }

    override fun onItemImageClick(
        context: Context?,
        imageView: ImageView?,
        index: Int,
        list: MutableList<ImageInfo>
    ) {
        Log.d("调试", "onItemImageClick: ${Gson().toJson(list[index])}")
        // A null context throws here before the viewer opens; the whole list and the tapped index
        // go in so the viewer starts at that image.
        ImagePreview.getInstance().setContext(context!!)
            .setIndex(index)//从第几张解析图片开始
            .setImageInfoList(list) //传入图片url集合
            .setLoadStrategy(ImagePreview.LoadStrategy.Default)///网络图片加载策略
            .setEnableDragClose(false) //单张图片状态，下拉关闭样式
            .setEnableUpDragClose(false) // 单张图片状态，上拉关闭样式
            .setZoomTransitionDuration(300) //设置打开关闭动画时长
            .setProgressLayoutId(
                ImagePreview.PROGRESS_THEME_CIRCLE_TEXT,
                object : OnOriginProgressListener {
                    override fun progress(parentView: View?, progress: Int) {
                        log("progress: $progress")
                        // Both views are looked up in the parent on every callback, and the ?.
                        // calls skip any that are missing; a progress of 42 shows as 42%.
                        parentView?.findViewById<ProgressBar>(R.id.sh_progress_view)
                            ?.progress = progress
                        parentView?.findViewById<TextView>(R.id.sh_progress_text)?.text =
                            "$progress%"

                    }

                    override fun finish(parentView: View?) {
                    }
                }
            )
            .start()
    }
}
