package logical.thinking.junyucamera.module.community.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.http.HttpService

/**
 * Returns the raw response; the id is null while dynamicDetail is unset.
 */
suspend fun DynamicDetailActivity.doLikesRequest() = withContext(Dispatchers.IO) {
    HttpService.COMMUNITY.doLikes(this@doLikesRequest.dynamicDetail?.id)
}
