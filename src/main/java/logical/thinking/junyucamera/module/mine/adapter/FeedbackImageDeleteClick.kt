/*
 * Removes one ImageInfo from the FeedbackAdapter when its delete icon is tapped, behind the shared
 * per-view tap guard in limitSet.
 */
package logical.thinking.junyucamera.module.mine.adapter

import android.view.View
import cc.shinichi.library.bean.ImageInfo
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet

internal class FeedbackImageDeleteClick(
    private val clickView: View,
    private val adapter: FeedbackAdapter,
    private val item: ImageInfo
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // The key comes from the view, not the item, so a listener that a later bind sets on this
        // same view is also blocked until the key clears.
        val key = System.identityHashCode(clickView)
        // 限制重复点击
        if (limitSet.contains(key)) return
        limitSet.add(key)
        // Frees this view's key after 1000 ms, so later taps work again.
        clickHandler.postDelayed({ limitSet.remove(key) }, 1000)
        // Look the item up again at click time, since earlier removals shift positions; if it is
        // already gone, nothing is removed.
        if (adapter.data.indexOf(item) != -1) adapter.remove(adapter.data.indexOf(item))
    }

}
