/*
 * Fragment for signing in with a phone number and SMS code. initView routes each tap through a
 * one-second click guard, either to another screen or to sendVerifyCode and login. sendVerifyCode
 * checks the number, then runs a 60-second countdown on the same label it checks. It sends the
 * request in a separate coroutine, and on failure stops the countdown and restores the label.
 * login checks the agreement box and inputs, calls the login service on the IO dispatcher, saves
 * the token and phone on success and opens MainActivity.
 */
package logical.thinking.junyucamera.module.mine.fragment

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.RegexUtils
import com.google.android.material.button.MaterialButton
import com.renneza.common.base.CommonBaseActivity
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import com.renneza.common.ext.trimText
import com.renneza.common.http.MyDispatchers
import com.renneza.common.utils.SPUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseFragment
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.module.main.MainActivity
import logical.thinking.junyucamera.module.mine.activity.AgreementActivity
import logical.thinking.junyucamera.module.mine.activity.ForgetActivity
import logical.thinking.junyucamera.module.mine.activity.RegisterActivity

class LoginSMSFragment : BaseFragment(R.layout.fragment_login_sms) {
    override fun initView() {
        requireView().findViewById<TextView>(R.id.tv_rule).click {
            startActivity(AgreementActivity::class.java)
        }

        requireView().findViewById<TextView>(R.id.tv_register_now).click {
            startActivity(RegisterActivity::class.java)
        }

        requireView().findViewById<TextView>(R.id.tv_get_verify_code).click {
            sendVerifyCode()
        }

        requireView().findViewById<MaterialButton>(R.id.btn_login).click {
            login()
        }

        requireView().findViewById<TextView>(R.id.tv_forget).click {
            startActivity(ForgetActivity::class.java)
        }
    }

    // Ignores further clicks on the same view for one second after a click
    private fun View.click(action: () -> Unit) {
        setOnClickListener {
            // Inside this lambda, this is the View receiver, so the key is the tapped view's
            // identity. limitSet is a top-level set, so keys from any other screen using it sit
            // beside these.
            val hash = System.identityHashCode(this)
            if (limitSet.contains(hash)) {
                return@setOnClickListener
            }
            limitSet.add(hash)
            // The key is removed one second later on clickHandler. Taps on that view during that
            // second return early.
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            action()
        }
    }

    private fun sendVerifyCode() {
        // While the countdown runs, the label differs from the idle text, so taps do nothing until
        // it is restored.
        if (requireView().findViewById<TextView>(R.id.tv_get_verify_code).text != "获取验证码") {
            return
        }
        val phone = requireView().findViewById<EditText>(R.id.et_phone).trimText()
        if (!RegexUtils.isMobileSimple(phone)) {
            toast("请输入正确的手机号")
        } else {

            // The countdown starts before the request completes, so the label changes even while
            // the network call is slow.
            val countJob = lifecycleScope.launch(MyDispatchers.errorMainContext) {
                var time = 60
                repeat(60) {
                    delay(1000)
                    // Post-decrement shows 60 after the first second and 1 after the sixtieth,
                    // then the idle text returns.
                    requireView().findViewById<TextView>(R.id.tv_get_verify_code).text =
                        "剩余${time--}秒"
                }
                requireView().findViewById<TextView>(R.id.tv_get_verify_code).text = "获取验证码"
            }

            // This coroutine holds countJob so a failed send can stop the countdown early.
            lifecycleScope.launch(MyDispatchers.errorMainContext) {
                try {
                    val response = withContext(Dispatchers.IO) {
                        HttpService.USER_SERVICE.sendVerifyCode(phone)
                    }
                    if (response.code == 200) {
                        toast("发送成功")
                    } else {
                        toast("发送验证码失败, 请重新发送")
                        // Cancelling first stops the loop from overwriting the restored label on
                        // its next tick.
                        countJob.cancel()
                        requireView().findViewById<TextView>(R.id.tv_get_verify_code).text =
                            "获取验证码"
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    // The exception text goes to debugToast, and the user gets the same message as
                    // a non-200 response.
                    debugToast(ex.toString())
                    toast("发送验证码失败, 请重新发送")
                    countJob.cancel()
                    requireView().findViewById<TextView>(R.id.tv_get_verify_code).text = "获取验证码"
                }
            }

        }
    }

    private fun login() {
        if(!requireView().findViewById<CheckBox>(R.id.login_checked).isChecked){
            toast("请同意协议")
            return
        }
        val phone = requireView().findViewById<EditText>(R.id.et_phone).trimText()
        val verifyCode = requireView().findViewById<EditText>(R.id.et_password).trimText()
        if (!RegexUtils.isMobileSimple(phone)) {
            toast("请输入合理的手机号")
        } else if (verifyCode.length < 6) {
            toast("请输入验证码")
        } else {
            (activity as CommonBaseActivity).showProgress()
            lifecycleScope.launch(MyDispatchers.errorMainContext) {
                try {
                    val response = withContext(Dispatchers.IO) {
                        HttpService.USER_SERVICE.loginWithVerifyCode(phone, verifyCode)
                    }
                    // A 200 with null data is treated as failure and shows the server message.
                    if (response.code == 200 && response.data != null) {
                        toast("登录成功")
                        // The token and phone are stored in shared preferences under the keys
                        // "token" and "phone".
                        SPUtils.putString("token", response.data!!.token)
                        SPUtils.putString("phone", phone)
                        startActivity(MainActivity::class.java, CommonBaseActivity.START_ACTIVITY_TYPE_REUSE)
                        // Finishing the host activity keeps the login screen off the back stack
                        // after MainActivity opens.
                        activity?.finish()
                    } else {
                        toast(response.message)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    // Any exception from the call, not only a network one, shows this same
                    // message.
                    toast("网络错误")
                } finally {
                    (activity as CommonBaseActivity).hideProgress()
                }
            }
        }
    }
}
