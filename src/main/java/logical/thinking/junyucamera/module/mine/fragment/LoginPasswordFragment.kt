/*
 * Password login screen: four views open the agreement, register and forgot-password screens or
 * start a login, each through a throttled click helper. Login checks the agreement box, the phone
 * format and the password length in that order, stopping at the first failure with a toast. It
 * then shows progress, calls the user service off the main thread, and on success saves the
 * session and opens the main screen.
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
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import com.renneza.common.http.MyDispatchers
import com.renneza.common.utils.SPUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseFragment
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.module.main.MainActivity
import logical.thinking.junyucamera.module.mine.activity.AgreementActivity
import logical.thinking.junyucamera.module.mine.activity.ForgetActivity
import logical.thinking.junyucamera.module.mine.activity.RegisterActivity

class LoginPasswordFragment : BaseFragment(R.layout.fragment_login_password) {

    override fun initView() {
        view!!.findViewById<TextView>(R.id.tv_rule).click {
            startActivity(AgreementActivity::class.java)
        }

        view!!.findViewById<TextView>(R.id.tv_register_now).click {
            startActivity(RegisterActivity::class.java)
        }

        view!!.findViewById<MaterialButton>(R.id.btn_login).click {
            login()
        }

        view!!.findViewById<TextView>(R.id.tv_forget).click {
            startActivity(ForgetActivity::class.java)
        }
    }

    // Ignores further clicks on the same view for one second after a click.
    private inline fun View.click(crossinline action: () -> Unit) {
        setOnClickListener {
            // The key is the view's identity hash and limitSet is shared, so each view has its own
            // throttle.
            val key = System.identityHashCode(this)
            if (limitSet.contains(key)) {
                return@setOnClickListener
            }
            limitSet.add(key)
            // Dropping the key after 1000 ms lets the same view respond to clicks again.
            clickHandler.postDelayed({ limitSet.remove(key) }, 1000L)
            action()
        }
    }

    fun login() {
        // The agreement box is checked first, so an unchecked box hides any phone or password
        // errors.
        if (!view!!.findViewById<CheckBox>(R.id.login_checked).isChecked) {
            toast("请同意协议")
            return
        }
        val phone = view!!.findViewById<EditText>(R.id.et_phone).text.toString().trim()
        // Both inputs are trimmed, so " abc12 " becomes "abc12", has length 5 and is rejected
        // below.
        val pwd = view!!.findViewById<EditText>(R.id.et_password).text.toString().trim()
        if (!RegexUtils.isMobileSimple(phone)) {
            toast("请输入合理的手机号")
            return
        }
        if (pwd.length < 6) {
            toast("密码长度不能小于6位")
            return
        }
        (activity as CommonBaseActivity).showProgress()
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            // The finally block hides the progress shown before launch, whether the login
            // succeeds, is refused or throws.
            try {
                val response = withContext(Dispatchers.IO) {
                    HttpService.USER_SERVICE.doLogin(pwd, phone)
                }
                withContext(Dispatchers.Main) {
                    // Success needs both code 200 and non-null data; any other reply shows the
                    // server's message instead.
                    if(response.code == 200 && response.data != null) {
                        toast("登录成功")
                        SPUtils.putString("token", response.data!!.token)
                        SPUtils.putString("phone", phone)
                        // Only the token and phone are kept; any saved password is cleared.
                        SPUtils.remove("password")
                        startActivity(MainActivity::class.java, CommonBaseActivity.START_ACTIVITY_TYPE_REUSE)
                        activity?.finish()
                    }else {
                        toast(response.message.toString())
                    }

                }
            } catch (e: Exception) {
                // Any exception here, not only network failures, ends in the same generic toast.
                e.printStackTrace()
                toast("网络错误")
            } finally {
                (activity as CommonBaseActivity).hideProgress()
            }
        }
    }
}
