/*
 * Posts a comment on the detail screen's dynamic from the IO dispatcher. On a 200 response it
 * posts a CommentWrap(0) event, clears the input, hides the keyboard and reloads the replies under
 * rootId. Any other code toasts the server message. The adapter's context must be a
 * DynamicDetailActivity, and the progress indicator is hidden whatever the outcome.
 */
package logical.thinking.junyucamera.module.community.activity

import android.widget.EditText

import com.blankj.utilcode.util.KeyboardUtils
import com.renneza.common.base.CommonBaseActivity
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.push.CommentWrap

import org.greenrobot.eventbus.EventBus

import kotlin.jvm.internal.Ref

internal suspend fun CommentAdapter.sendComment(beCommentId: Int, userId: Int, comment: Ref.ObjectRef<String>, rootId: Int, commentEd: EditText) {
    try {
        val httpResult = withContext(Dispatchers.IO) {
            // comment is a Ref, so the text sent is whatever it holds when the request is made.
            HttpService.COMMUNITY.comment(beCommentId, userId, comment.element, (context as DynamicDetailActivity).dynamicDetail?.id)
        }
        // checkLogin is called on every response, before the code is tested.
        httpResult.checkLogin(context as CommonBaseActivity)
        if (httpResult.code == 200) {
            EventBus.getDefault().post(CommentWrap(0))
            commentEd.text.clear()
            KeyboardUtils.hideSoftInput(commentEd)
            getChildComment(rootId.toString())
        } else {
            toast(httpResult.message)
        }
    } catch (ex: Exception) {
        // Exceptions are only logged and toasted; hideProgress in finally still runs on every
        // path.
        ex.printStackTrace()
        debugToast(ex.toString())
    } finally {
        (context as CommonBaseActivity).hideProgress()
    }
}
