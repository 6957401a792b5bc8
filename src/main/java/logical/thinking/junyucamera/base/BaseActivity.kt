/*
 * Gives activities two independent loading states: a UI flag that drives a ProgressButton chosen
 * by loadingType, and per-request network flags keyed by an integer. Subclasses call
 * initLoadingType before startLoading or stopLoading, and pair requestBegin with requestEnd around
 * each request.
 */
package logical.thinking.junyucamera.base

import android.util.SparseBooleanArray

import com.renneza.common.base.CommonBaseActivity
import com.renneza.common.view.ProgressButton

import logical.thinking.junyucamera.R

abstract class BaseActivity(resId: Int) : CommonBaseActivity(resId) {

    var loading = false

    private val networkLoading = SparseBooleanArray()

    var loadingType = -1

    companion object {
        //普通的Loading动画
        const val LOADING_PROGRESS_BUTTON = 0

    }

    protected fun startLoading() {
        loading = true
        // With the default loadingType of -1 no branch matches, so only the flag changes; a
        // missing loading_btn is skipped.
        when (loadingType) {
            LOADING_PROGRESS_BUTTON -> {
                findViewById<ProgressButton?>(R.id.loading_btn)?.startLoading()
            }
        }

    }

    protected fun stopLoading() {
        loading = false
        when (loadingType) {
            LOADING_PROGRESS_BUTTON -> {
                findViewById<ProgressButton?>(R.id.loading_btn)?.stopLoading()
            }
        }
    }

    protected fun isLoading(): Boolean {
        return loading
    }

    protected fun initLoadingType(type: Int) {
        loadingType = type
    }

    fun requestBegin(number: Int = 0) {
        networkLoading.put(number, true)
    }

    fun requestEnd(number: Int = 0) {
        networkLoading.delete(number)
    }

    /**
     * Reads false for any number never begun or already ended.
     */
    protected fun requesting(number: Int = 0): Boolean {
        return networkLoading.get(number)
    }
}
