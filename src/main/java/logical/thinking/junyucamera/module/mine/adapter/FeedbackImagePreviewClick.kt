/*
 * Opens ImagePreview over the adapter's whole image list when a thumbnail is tapped, behind the
 * same one-second per-view guard.
 */
package logical.thinking.junyucamera.module.mine.adapter

import android.view.View
import cc.shinichi.library.ImagePreview
import cc.shinichi.library.bean.ImageInfo
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet

internal class FeedbackImagePreviewClick(
    private val clickView: View,
    private val adapter: FeedbackAdapter,
    private val item: ImageInfo?
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Keyed by view identity, so each view is throttled on its own.
        val key = System.identityHashCode(clickView)
        // 限制重复点击
        if (limitSet.contains(key)) return
        limitSet.add(key)
        clickHandler.postDelayed({ limitSet.remove(key) }, 1000)
        if (item != null)
            // The index is looked up at tap time, so earlier deletions count; with images A, B and
            // C and A removed, tapping C starts the preview at 1.
            ImagePreview.getInstance()
                .setContext(adapter.context)
                .setIndex(adapter.data.indexOf(item))
                .setImageInfoList(adapter.data)
                .start()
    }

}
