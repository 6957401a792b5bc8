package logical.thinking.junyucamera.module.community.activity

import android.widget.EditText
import com.blankj.utilcode.util.KeyboardUtils
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.push.CommentWrap
import org.greenrobot.eventbus.EventBus

suspend fun DynamicDetailActivity.sendComment(comment: String) {
    try {
        val response = withContext(Dispatchers.IO) {
            // Passes a null id when dynamicDetail is not yet set.
            HttpService.COMMUNITY.comment(beCommentId, userId, comment, dynamicDetail?.id)
        }
        response.checkLogin(this@sendComment)
        if (response.code == 200) {
            this@sendComment.findViewById<EditText>(R.id.et_comment_input).text.clear()
            KeyboardUtils.hideSoftInput(this@sendComment.findViewById<EditText>(R.id.et_comment_input))
            // Updates the counter and reloads the comments so the one just posted shows.
            EventBus.getDefault().post(CommentWrap(0))
        } else {
            toast(response.message)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        debugToast(e.toString())
    } finally {
        // Runs on success, on a server error and after an exception, so hideProgress() always
        // follows the request.
        hideProgress()
    }
}
