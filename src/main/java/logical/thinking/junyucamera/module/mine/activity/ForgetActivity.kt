/*
 * Password-reset screen: one control requests an SMS verification code for the entered phone, and
 * a button validates the form and submits the new password. Both click listeners share a debounce
 * through limitSet and clickHandler. The code button's text also serves as state, so a running
 * countdown blocks further requests. Network calls run on Dispatchers.IO inside lifecycleScope,
 * and their results are handled back on the launching context.
 */
package logical.thinking.junyucamera.module.mine.activity

import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.RegexUtils
import com.google.android.material.button.MaterialButton
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import com.renneza.common.ext.trimText
import com.renneza.common.http.MyDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.http.HttpService

class ForgetActivity : BaseActivity(R.layout.activity_forget) {

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_get_verify_code).setOnClickListener {
            // Debounce keyed on the clicked view's identity hash: the id stays in limitSet for
            // 1000 ms, and any tap during that window is ignored.
            val id = System.identityHashCode(it)
            if (limitSet.contains(id)) {
                return@setOnClickListener
            }
            limitSet.add(id)
            clickHandler.postDelayed({
                limitSet.remove(id)
            }, 1000)
            sendVerifyCode()
        }
        findViewById<MaterialButton>(R.id.btn_forget).setOnClickListener {
            val id = System.identityHashCode(it)
            if (limitSet.contains(id)) {
                return@setOnClickListener
            }
            limitSet.add(id)
            clickHandler.postDelayed({
                limitSet.remove(id)
            }, 1000)
            forgetPwd()
        }
    }

    private fun sendVerifyCode() {
        // The label is the lock: while the countdown is running it reads a seconds-left string, so
        // only the idle text lets a new request through.
        if (findViewById<TextView>(R.id.tv_get_verify_code).text != "获取验证码") {
            return
        }
        val phone = findViewById<EditText>(R.id.et_phone).trimText()
        if (!RegexUtils.isMobileSimple(phone)) {
            toast("请输入正确的手机号")
            return
        }
        // The countdown starts before the request completes. t starts at 60, so after 1 s the
        // label shows 60 and after 60 s it shows 1, then the idle text is restored.
        val countDownJob = lifecycleScope.launch(MyDispatchers.errorMainContext) {
            var t = 60
            repeat(60) {
                delay(1000)
                findViewById<TextView>(R.id.tv_get_verify_code).text = "剩余${t--}秒"
            }
            findViewById<TextView>(R.id.tv_get_verify_code).text = "获取验证码"
        }
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    HttpService.USER_SERVICE.sendVerifyCode(phone)
                }
                // Success here is judged by code 200, while forgetPwd checks response.success
                // instead.
                if (response.code == 200) {
                    toast("发送成功")
                } else {
                    toast("发送验证码失败, 请重新发送")
                    // On failure the countdown is cancelled and the idle label is restored by
                    // hand, because the cancelled job never reaches its own reset line.
                    countDownJob.cancel()
                    findViewById<TextView>(R.id.tv_get_verify_code).text = "获取验证码"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                debugToast(e.toString())
                toast("发送验证码失败, 请重新发送")
                countDownJob.cancel()
                findViewById<TextView>(R.id.tv_get_verify_code).text = "获取验证码"
            }
        }
    }

    private fun forgetPwd() {
        val phone = findViewById<EditText>(R.id.et_phone).trimText()
        val code = findViewById<EditText>(R.id.et_code).trimText()
        val pwd = findViewById<EditText>(R.id.et_password).trimText()
        val pwdRe = findViewById<EditText>(R.id.et_repassword).trimText()
        if (!RegexUtils.isMobileSimple(phone)) {
            toast("请输入正确的手机号")
            return
        }
        if (code.isBlank()) {
            toast("请输入验证码")
            return
        }
        if (pwd.isBlank() || pwdRe.isBlank()) {
            toast("请输入密码")
            return
        }
        if (pwd != pwdRe) {
            toast("两次输入密码不一致")
            return
        }
        // Every validation check returns before this point, so progress is shown only for a real
        // submit; the finally block hides it on success, on a server refusal and on an exception
        // alike.
        showProgress()
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            try {
                val response = withContext(Dispatchers.IO) {
                    HttpService.USER_SERVICE.forgetPassword(pwd, phone, code)
                }
                // The server's message is shown whatever the outcome; the screen closes only when
                // success is true, leaving the form open to retry.
                toast(response.message)
                if (response.success) {
                    finish()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                toast("网络错误")
            } finally {
                hideProgress()
            }
        }
    }

}
