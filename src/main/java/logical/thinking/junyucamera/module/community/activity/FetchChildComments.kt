/*
 * Loads one page of replies for a comment on the IO dispatcher, using the adapter's pageIndex and
 * pageSize. On a 200 response with a non-empty list it replaces the reply adapter's data and shows
 * the count. Any exception is printed and passed to debugToast.
 */
package logical.thinking.junyucamera.module.community.activity

import com.renneza.common.ext.debugToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.ChildReview

internal suspend fun CommentAdapter.fetchChildComments(id: String) {
    try {
        val httpResult = withContext(Dispatchers.IO) {
            HttpService.COMMUNITY.getChildReview(id, pageIndex, pageSize)
        }
        if (httpResult.code == 200) {
            val data = httpResult.data
            val children = data?.children
            // A null or empty list leaves the current replies and count label as they were.
            if (!children.isNullOrEmpty()) {
                rv_adapter?.setNewData(children as MutableList<ChildReview.Children>)
                total_comment_tv?.text = "${children.size}条回复"
            }
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
        debugToast(ex.toString())
    }
}
