/*
 * Gives subclasses two request helpers that run a suspend request on the IO dispatcher inside
 * lifecycleScope, then handle the response back on the main thread. Both treat code 200 as success
 * and pass the response's data to the success callback. Other codes either show a toast or go to a
 * failure callback. A cancellable progress dialog covers the request and is closed in finally, so
 * it goes away whether the request succeeds, fails or throws.
 */
package logical.thinking.junyucamera.base

import android.app.Dialog
import androidx.lifecycle.lifecycleScope
import com.renneza.common.base.CommonPhotoActivity
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.base.BaseResponse

/**
 * 本项目的基础Activity
 * */
abstract class PhotoActivity constructor(
    resId: Int
) : CommonPhotoActivity(resId) {


    /**
     * 常用请求模板
     * */
    protected fun <T> http(
        request: suspend () -> BaseResponse<T>,
        doInSuccess: suspend (data: T) -> Unit
    ) {
        // Because the coroutine belongs to lifecycleScope, it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            val dialog = Dialog(this@PhotoActivity, R.style.DialogProgress)
            dialog.setContentView(R.layout.dialog_progress)
            dialog.setCancelable(true)
            // cancelling the loading dialog cancels the request
            dialog.setOnCancelListener { cancel() }
            dialog.show()

            try {
                // The request runs off the main thread, and its result comes back on Main for the
                // callbacks.
                val response = withContext(Dispatchers.IO) { request() }
                if (response.code == 200)
                    doInSuccess(response.data()!!)
                else
                    if (response.message.isNullOrBlank()) toast("请求失败")
                    else toast(response.message)
            } catch (e: Exception) {
                e.printStackTrace()
                debugToast(e.toString())
            } finally {
                dialog.cancel()
            }
        }
    }

    /**
     * 带错误处理的请求模板
     * */
    protected fun <T> http(
        request: suspend () -> BaseResponse<T>,
        doInSuccess: suspend (data: T) -> Unit,
        doInFailure: suspend (code: Int) -> Unit,
        showDialog: Boolean = true
    ) {
        lifecycleScope.launch(Dispatchers.Main) {
            // With showDialog false, dialog is null, so the finally block uses a safe call.
            val dialog = if (showDialog) {
                Dialog(this@PhotoActivity, R.style.DialogProgress).apply {
                    setContentView(R.layout.dialog_progress)
                    setCancelable(true)
                    // cancelling the loading dialog cancels the request
                    setOnCancelListener { this@launch.cancel() }
                    show()
                }
            } else null
            try {
                val response = withContext(Dispatchers.IO) { request() }
                if (response.code == 200)
                    doInSuccess(response.data()!!)
                else
                    doInFailure(response.code)
            } catch (e: Exception) {
                e.printStackTrace()
                debugToast(e.toString())
                // A request that throws (e.g. a timeout) has no server code; it fails with -1.
                doInFailure(-1)
            } finally {
                dialog?.cancel()
            }
        }
    }
}
