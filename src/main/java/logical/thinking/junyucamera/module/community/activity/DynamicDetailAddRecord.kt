/*
 * Posts the shown dynamic's id to the community record endpoint on the IO dispatcher.
 */
package logical.thinking.junyucamera.module.community.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.http.HttpService

suspend fun DynamicDetailActivity.addRecord() {
    withContext(Dispatchers.IO) {
        // A null dynamicDetail sends the string "null".
        HttpService.COMMUNITY.addRecord(dynamicDetail?.id.toString())
    }
}
