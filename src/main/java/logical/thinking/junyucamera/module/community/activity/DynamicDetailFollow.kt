/*
 * Toggles following of the dynamic's author through the user service, then sets the follow label's
 * text and selected state from the returned data.
 */
package logical.thinking.junyucamera.module.community.activity

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService

suspend fun DynamicDetailActivity.doFollowRequest() {
    val response = withContext(Dispatchers.IO) {
        HttpService.USER_SERVICE.doFollow("" + dynamicDetail?.userId)
    }
    response.checkLogin(this@doFollowRequest)
    // Leaves the label unchanged when check() fails or the code is not 200.
    if (!response.check() || response.code != 200) {
        return
    }
    // Only data "1" marks the author as followed; any other value, null included, shows the
    // unfollowed state.
    if (response.data == "1") {
        this@doFollowRequest.findViewById<TextView>(R.id.tv_following_state).text = "已关注"
        this@doFollowRequest.findViewById<TextView>(R.id.tv_following_state).isSelected = true
    } else {
        this@doFollowRequest.findViewById<TextView>(R.id.tv_following_state).text = "+关注"
        this@doFollowRequest.findViewById<TextView>(R.id.tv_following_state).isSelected = false
    }
}
