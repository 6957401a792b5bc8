/*
 * Runs the no-argument doLikesRequest on the IO dispatcher, then updates the likes counter and the
 * selected state of its text and icon from the returned data. requestBegin and requestEnd bracket
 * the work with the same number, and the finally block makes requestEnd run on success, failure or
 * exception.
 */
package logical.thinking.junyucamera.module.community.activity

import android.widget.ImageView
import android.widget.TextView
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R

internal suspend fun DynamicDetailActivity.doLikesRequest(requestNumber: Int) {
    try {
        requestBegin(requestNumber)
        val like = withContext(Dispatchers.IO) { doLikesRequest() }
        // The count is parsed from the displayed text, so non-numeric text throws and goes to the
        // catch block without changing the view.
        var count = findViewById<TextView>(R.id.tv_likes).text.toString().toInt()
        if (like.code == 200) {
            // A data value of 0 lowers the count and any other value, null included, raises it: a
            // shown 5 becomes 4 or 6.
            if (like.data != null && like.data == 0) {
                count--
                findViewById<TextView>(R.id.tv_likes).text = "$count"
            } else {
                count++
                findViewById<TextView>(R.id.tv_likes).text = "$count"
            }
            findViewById<TextView>(R.id.tv_likes).isSelected =  (like.data != null && like.data == 1)
            findViewById<ImageView>(R.id.iv_likes).isSelected = (like.data != null && like.data == 1)
        } else {
            toast("网络错误")
        }
    } catch (e: Exception) {
        debugToast(e)
    } finally {
        requestEnd(requestNumber)
    }
}
