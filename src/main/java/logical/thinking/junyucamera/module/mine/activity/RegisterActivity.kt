/*
 * Registers an account from a phone number, a verification code and a password typed twice. Both
 * buttons ignore repeat clicks for one second. The code button checks the phone number, then
 * starts a 60-second countdown on its own label while the code request runs. The register button
 * checks the inputs, calls the register endpoint off the main thread with a progress indicator,
 * and opens login on a 200 reply.
 */
package logical.thinking.junyucamera.module.mine.activity

import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.RegexUtils
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import com.renneza.common.ext.trimText
import com.renneza.common.http.MyDispatchers
import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.http.HttpService

class RegisterActivity : BaseActivity(R.layout.activity_register) {
    override fun initView() {
        tv_get_verify_code.setOnClickListener {
            // ignore repeated clicks on the same view within one second
            val viewId = System.identityHashCode(tv_get_verify_code)
            // The view's identity hash is the throttle key, so a key still held from a click in
            // the last second drops this one.
            if (limitSet.contains(viewId)) return@setOnClickListener
            limitSet.add(viewId)
            clickHandler.postDelayed({ limitSet.remove(viewId) }, 1000L)
            sendVerifyCode()
        }
        btn_register.setOnClickListener {
            val viewId = System.identityHashCode(btn_register)
            if (limitSet.contains(viewId)) return@setOnClickListener
            limitSet.add(viewId)
            clickHandler.postDelayed({ limitSet.remove(viewId) }, 1000L)
            register()
        }
    }

    private fun sendVerifyCode() {
        // Any label text other than the idle one means a countdown is running, so a new request is
        // refused until it ends or is reset.
        if (tv_get_verify_code.text != "获取验证码") return
        val phone = et_phone.trimText()
        if (!RegexUtils.isMobileSimple(phone)) {
            toast("请输入正确的手机号")
            return
        }
        // 60 second countdown shown on the button, then restore the label
        val countJob = lifecycleScope.launch(MyDispatchers.errorMainContext) {
            var countDown = 60
            repeat(60) {
                delay(1000)
                // The value is read before it is decremented, so the label shows 60 after one
                // second and 1 after sixty seconds before the idle text returns.
                tv_get_verify_code.text = "剩余${countDown--}秒"
            }
            tv_get_verify_code.text = "获取验证码"
        }
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    HttpService.USER_SERVICE.sendVerifyCode(phone)
                }
                if (response.code != 200) {
                    toast("发送验证码失败, 请重新发送")
                    // Cancelling stops the countdown before its own reset, so the label is
                    // restored here to let the user retry.
                    countJob.cancel()
                    tv_get_verify_code.text = "获取验证码"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                debugToast(e.toString())
                toast("发送验证码失败, 请重新发送")
                countJob.cancel()
                tv_get_verify_code.text = "获取验证码"
            }
        }
    }

    private fun register() {
        val phone = et_phone.trimText()
        val verifyCode = et_verify.trimText()
        val password = et_password.trimText()
        val passwordConfirm = et_password_confirm.trimText()
        if (!RegexUtils.isMobileSimple(phone)) {
            toast("请输入正确的手机号")
            return
        }
        if (password.isBlank()) {
            toast("输入的密码不能为空")
            return
        }
        if (password != passwordConfirm) {
            toast("两次输入的密码不一致")
            return
        }

        showProgress()
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            try {
                val response = withContext(Dispatchers.IO) {
                    HttpService.USER_SERVICE.register(password, phone, verifyCode)
                }
                if (response.code == 200) {
                    toast(response.message)
                    startActivity(LoginActivity::class.java, START_ACTIVITY_TYPE_REUSE)
                    // Finishing this screen after opening login keeps back navigation from
                    // returning to the filled form.
                    finish()
                } else toast(response.message)
            } catch (e: Exception) {
                e.printStackTrace()
                toast("网络错误")
            } finally {
                // This runs after a success, a non-200 reply or a thrown exception, so the
                // progress shown before launch is hidden in each case.
                hideProgress()
            }
        }
    }

}
