/*
 * Calls listPage with dynamicDetail's id, 1 and 10 on the IO dispatcher, and replaces the comment
 * adapter's data only when check() passes; exceptions are not caught here and reach the caller.
 */
package logical.thinking.junyucamera.module.community.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.ChildReview

internal suspend fun DynamicDetailActivity.getCommentsRequest() {
    val childReviews = withContext(Dispatchers.IO) {
        HttpService.COMMUNITY.listPage(
            dynamicDetail?.id, 1, 10
        )
    }
    if (childReviews.check()) {
        commentAdapter.setNewData(childReviews.data as MutableList<ChildReview>)
    }
}
