/*
 * Forwards a click to the activity's follow action, ignoring repeat clicks on the same view for
 * one second.
 */
package logical.thinking.junyucamera.module.community.activity

import android.view.View
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet

class FollowClickListener(val clickedView: View, val activity: DynamicDetailActivity) : View.OnClickListener {
    override fun onClick(view : View) {
        // 1秒内只能单击一次
        val hash = System.identityHashCode(clickedView)
        if (limitSet.contains(hash)) {
            return
        } else {
            limitSet.add(hash)
        }
        // Only this delayed task frees the key, so clicks before then return early.
        clickHandler.postDelayed(Runnable { limitSet.remove(hash) }, 1000)
        activity.doFollow()
    }

}
