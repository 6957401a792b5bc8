/*
 * Robolectric tests of the account screens: password and SMS login, sending verification codes,
 * registering, resetting a password, the agreement page, and how an expired token is handled. The
 * views are driven through the type and tap helpers, and each validation toast is captured with
 * toastOf in the order the screen checks its inputs. Verification codes come from codeAfter,
 * wrapped around the tap that requests them. Success is confirmed on the server with
 * USER_SERVICE.doLogin, or by following the started intent into MainActivity. Backend.start runs
 * before each test, and a phone from registered logs in with secret1.
 */
package logical.thinking.junyucamera.mine

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renneza.common.utils.SPUtils
import java.time.Duration
import kotlinx.coroutines.runBlocking
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.module.main.MainActivity
import logical.thinking.junyucamera.module.mine.activity.AgreementActivity
import logical.thinking.junyucamera.module.mine.activity.ForgetActivity
import logical.thinking.junyucamera.module.mine.activity.LoginActivity
import logical.thinking.junyucamera.module.mine.activity.RegisterActivity
import logical.thinking.junyucamera.module.mine.fragment.LoginPasswordFragment
import logical.thinking.junyucamera.module.mine.fragment.LoginSMSFragment
import logical.thinking.junyucamera.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun before() { Backend.start() }

    /**
     * Returns the view of the login screen's fragment that is an instance of cls; the password and
     * SMS pages sit in the same activity.
     */
    private fun LoginActivity.page(cls: Class<*>) = supportFragmentManager.fragments.first { cls.isInstance(it) }.requireView()

    /**
     * The common ending of both logins: the screen finishes, a non-blank token is stored, and
     * MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private fun loginTo(login: LoginActivity, phone: String) {
        assertTrue(login.isFinishing)
        assertTrue(SPUtils.getString("token")!!.isNotBlank())
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        val main = open(MainActivity::class.java, intent).get()
        main.findViewById<BottomNavigationView>(R.id.bnv).selectedItemId = R.id.action_mine
        // The mine tab must show the default name, 用户 followed by the last four digits of the
        // phone; for 13800001234 that is 用户1234.
        waitUntil { main.root.findViewById<TextView>(R.id.name_tv)?.text == "用户" + phone.takeLast(4) }
    }

    @Test
    fun loginByPassword() {
        val phone = registered()
        val login = loginScreen()
        val page = login.page(LoginPasswordFragment::class.java)
        page.type(R.id.et_phone, phone)
        page.type(R.id.et_password, "secret1")
        // The phone and password are both valid here, yet the login is refused while the agreement
        // box is unchecked.
        assertEquals("请同意协议", toastOf { page.tap(R.id.btn_login) })
        page.findViewById<CheckBox>(R.id.login_checked).isChecked = true
        page.type(R.id.et_phone, "")
        // An empty phone and a seven-digit phone are both refused with the same message.
        assertEquals("请输入合理的手机号", toastOf { page.tap(R.id.btn_login) })
        page.type(R.id.et_phone, "1234567")
        assertEquals("请输入合理的手机号", toastOf { page.tap(R.id.btn_login) })
        page.type(R.id.et_phone, phone)
        page.type(R.id.et_password, "12345")
        // Five characters fall below the six-character minimum.
        assertEquals("密码长度不能小于6位", toastOf { page.tap(R.id.btn_login) })
        page.type(R.id.et_password, "wrong12")
        assertEquals("手机号或密码错误", toastOf { page.tap(R.id.btn_login) })
        page.type(R.id.et_password, "secret1")
        assertEquals("登录成功", toastOf { page.tap(R.id.btn_login) })
        // A successful password login leaves no password stored in preferences.
        assertNull(SPUtils.getString("password"))
        loginTo(login, phone)
    }

    @Test
    fun sendCodeOnLoginRegisterAndForget() {
        val login = loginScreen()
        val page = login.page(LoginSMSFragment::class.java)
        page.type(R.id.et_phone, "2345678901")
        // A ten-digit number is rejected before a code can be sent.
        assertEquals("请输入正确的手机号", toastOf { page.tap(R.id.tv_get_verify_code) })
        val phone = Backend.newPhone()
        page.type(R.id.et_phone, phone)
        assertEquals("发送成功", toastOf { codeAfter(phone) { page.tap(R.id.tv_get_verify_code) } })
        // Advancing one second lets the countdown update the button label after a sent code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("剩余60秒", page.text(R.id.tv_get_verify_code))
        // Register and forget are both reached from this login screen, and each sends its own code
        // request for a fresh phone.
        login.root.tap(R.id.tv_register_now)
        val register = next(login, RegisterActivity::class.java).get().root
        val phone2 = Backend.newPhone()
        register.type(R.id.et_phone, phone2)
        codeAfter(phone2) { register.tap(R.id.tv_get_verify_code) }
        login.root.tap(R.id.tv_forget)
        val forget = next(login, ForgetActivity::class.java).get().root
        forget.type(R.id.et_phone, phone2)
        assertEquals("发送成功", toastOf { codeAfter(phone2) { forget.tap(R.id.tv_get_verify_code) } })
    }

    @Test
    fun leavingWhileCodeIsSent() {
        // The login screen is reached through MainActivity here, not launched directly.
        val login = next(main().get(), LoginActivity::class.java)
        val page = login.get().page(LoginSMSFragment::class.java)
        page.type(R.id.et_phone, Backend.newPhone())
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        // Exceptions that reach the test thread's handler are collected instead of ending the run,
        // so the assertion below can list them.
        thread.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // the user leaves the login screen before the code request answers
        try {
            // The click starts the code request and idle runs what it posted; the screen is then
            // destroyed while the answer may still be on its way.
            toastOf { page.findViewById<View>(R.id.tv_get_verify_code).performClick(); shadowOf(Looper.getMainLooper()).idle(); login.pause().stop().destroy() }
        } finally {
            // The previous handler is put back even if the block throws.
            thread.uncaughtExceptionHandler = handler
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun loginBySmsCode() {
        val phone = registered()
        val login = loginScreen()
        val page = login.page(LoginSMSFragment::class.java)
        page.findViewById<CheckBox>(R.id.login_checked).isChecked = true
        page.type(R.id.et_phone, phone)
        val code = codeAfter(phone) { page.tap(R.id.tv_get_verify_code) }
        // Five digits count as no code entered.
        page.type(R.id.et_password, "12345")
        assertEquals("请输入验证码", toastOf { page.tap(R.id.btn_login) })
        // Picks a six-digit code that is sure to differ from the real one: 000001 if the real code
        // is 000000, otherwise 000000.
        page.type(R.id.et_password, if (code == "000000") "000001" else "000000")
        assertEquals("验证码错误", toastOf { page.tap(R.id.btn_login) })
        page.type(R.id.et_password, code)
        assertEquals("登录成功", toastOf { page.tap(R.id.btn_login) })
        assertNull(SPUtils.getString("password"))
        loginTo(login, phone)
    }

    @Test
    fun agreementPage() {
        val login = loginScreen()
        login.root.tap(R.id.tv_rule)
        val agreement = next(login, AgreementActivity::class.java).get()
        // Waits until the WebView has been given data, then compares that data with the agreement
        // text the backend serves.
        waitUntil { shadowOf(agreement.findViewById<WebView>(R.id.tv_content)).lastLoadDataWithBaseURL != null }
        assertEquals(backendText("agreement"), shadowOf(agreement.findViewById<WebView>(R.id.tv_content)).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun registerWithPrintedCode() {
        val login = loginScreen()
        login.root.tap(R.id.tv_register_now)
        val screen = next(login, RegisterActivity::class.java).get()
        val v = screen.root
        val phone = Backend.newPhone()
        // A leading 1 added to a fresh phone makes the number invalid for registration.
        v.type(R.id.et_phone, "1$phone")
        assertEquals("请输入正确的手机号", toastOf { v.tap(R.id.btn_register) })
        v.type(R.id.et_phone, phone)
        val code = codeAfter(phone) { v.tap(R.id.tv_get_verify_code) }
        v.type(R.id.et_verify, code)
        // With the code filled in but no password, the empty-password check is the one that fires.
        assertEquals("输入的密码不能为空", toastOf { v.tap(R.id.btn_register) })
        v.type(R.id.et_password, "pass123")
        v.type(R.id.et_password_confirm, "pass124")
        assertEquals("两次输入的密码不一致", toastOf { v.tap(R.id.btn_register) })
        v.type(R.id.et_password_confirm, "pass123")
        assertEquals("操作成功", toastOf { v.tap(R.id.btn_register) })
        assertTrue(screen.isFinishing)
        // After success the screen sends the user back to LoginActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        val back = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, back.component?.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // A login through the service with the new password returns code 200.
        assertEquals(200, runBlocking { HttpService.USER_SERVICE.doLogin("pass123", phone) }.code)
    }

    @Test
    fun forgetPassword() {
        val phone = registered()
        val login = loginScreen()
        login.root.tap(R.id.tv_forget)
        val screen = next(login, ForgetActivity::class.java).get()
        val v = screen.root
        v.type(R.id.et_phone, "")
        assertEquals("请输入正确的手机号", toastOf { v.tap(R.id.btn_forget) })
        v.type(R.id.et_phone, phone)
        // A valid phone with no code is refused on the code before any password is checked.
        assertEquals("请输入验证码", toastOf { v.tap(R.id.btn_forget) })
        val code = codeAfter(phone) { v.tap(R.id.tv_get_verify_code) }
        v.type(R.id.et_code, code)
        v.type(R.id.et_password, "newpass1")
        // Only the first password is entered, so the empty repeat gives 请输入密码.
        assertEquals("请输入密码", toastOf { v.tap(R.id.btn_forget) })
        v.type(R.id.et_repassword, "newpass2")
        assertEquals("两次输入密码不一致", toastOf { v.tap(R.id.btn_forget) })
        v.type(R.id.et_repassword, "newpass1")
        assertEquals("操作成功", toastOf { v.tap(R.id.btn_forget) })
        assertTrue(screen.isFinishing)
        assertEquals(200, runBlocking { HttpService.USER_SERVICE.doLogin("newpass1", phone) }.code)
        // After the reset the old password secret1 is refused with code 500, while the new one
        // gets 200.
        assertEquals(500, runBlocking { HttpService.USER_SERVICE.doLogin("secret1", phone) }.code)
    }

    @Test
    fun expiredTokenOpensLoginOnce() {
        // Storing a token the server rejects makes MainActivity open LoginActivity and clear the
        // stored token to an empty string.
        SPUtils.putString("token", "expired")
        val controller = main()
        waitUntil { shadowOf(controller.get()).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        assertEquals("", SPUtils.getString("token"))
        // back from the login screen: it does not open again
        controller.comeBack()
        // Half a second of real time gives a late answer from a background call time to arrive,
        // and idle() then runs anything it posted before the check that no login start followed.
        Thread.sleep(500)
        idle()
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
