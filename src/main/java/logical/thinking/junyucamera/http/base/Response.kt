/*
 * Wraps a single-object API reply, exposing its payload through BaseResponse and sending the user
 * to LoginActivity when the reply carries code 401 or 1500.
 */
package logical.thinking.junyucamera.http.base

import com.renneza.common.base.CommonBaseActivity
import com.renneza.common.ext.log
import com.renneza.common.utils.SPUtils
import logical.thinking.junyucamera.module.mine.activity.LoginActivity

class Response<T> : BaseResponse<T>() {

    var data: T? = null

    override fun data(): T? = data

    /**
     * True when a payload is present, so a null data counts as empty.
     */
    override fun checkEmpty(): Boolean = (data != null)

    fun checkLogin(activity: CommonBaseActivity): Boolean {
        // Codes 401 and 1500 clear the saved token and open LoginActivity single-top before
        // returning false, so callers should go on only on true.
        return if (code == 401 || code == 1500) {
            message.log()
            SPUtils.putString("token", "")
            activity.startActivity(LoginActivity::class.java, CommonBaseActivity.START_ACTIVITY_TYPE_SINGLE_TOP)
            false
        } else {
            true
        }
    }

}
