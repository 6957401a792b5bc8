/*
 * Detaches a view from its ViewGroup parent; null or parentless views are left alone.
 */
package logical.thinking.junyucamera.utils

import android.view.View
import android.view.ViewGroup

object Utils {

    /** 从父布局中移除 */
    fun removeViewFromParent(v: View?) {
        (v?.parent as? ViewGroup)?.removeView(v)
    }
}
