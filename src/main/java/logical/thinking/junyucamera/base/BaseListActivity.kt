/*
 * Subclasses must assign mAdapter before calling setData, which swaps the adapter's items on the
 * UI thread.
 */
package logical.thinking.junyucamera.base

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

abstract class BaseListActivity <T>(resId: Int): BaseActivity(resId) {

    lateinit var mAdapter: BaseQuickAdapter<T, BaseViewHolder>

    protected fun setData(data: List<T>?){
        // Nothing is posted when canUpdateUI is false.
        if (canUpdateUI) runOnUiThread {
            mAdapter.setNewData(data?.toMutableList())
        }
    }
}
