/*
 * Shows the user's profile screen: a header with avatar and nickname, entries that each open
 * another activity, and a logout button. initView wires the click listeners, onStart loads the
 * profile when a token is stored, and onResume refreshes the unread notice badge. The "token"
 * value in SPUtils is the state these steps share: logout blanks it, and onStart reads it to
 * decide whether to call the server. Network calls run on Dispatchers.IO, and views are written
 * only after returning to the main thread.
 */
package logical.thinking.junyucamera.module.mine.fragment

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.renneza.common.base.CommonBaseActivity
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.limitSet
import com.renneza.common.http.MyDispatchers
import com.renneza.common.utils.SPUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseFragment
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.module.camera.activity.SettingActivity
import logical.thinking.junyucamera.module.mine.activity.AboutUsActivity
import logical.thinking.junyucamera.module.mine.activity.CompleteInfoActivity
import logical.thinking.junyucamera.module.mine.activity.FeedbackActivity
import logical.thinking.junyucamera.module.mine.activity.FollowingActivity
import logical.thinking.junyucamera.module.mine.activity.LoginActivity
import logical.thinking.junyucamera.module.mine.activity.NotifyActivity
import logical.thinking.junyucamera.utils.load

/**
 * 我的 Fragment
 */
class MineFragment : BaseFragment(R.layout.fragment_mine) {

    /**
     * Left empty; this fragment loads its data in onStart and onResume instead.
     */
    override fun initData() {

    }

    override fun initView() {
        // Each click locks its view for one second to ignore repeated taps
        val userInfo = requireView().findViewById<LinearLayout>(R.id.ll_user_info)
        userInfo.setOnClickListener {
            // The view's identity hash is the key in limitSet, so each button is locked on its own
            // and a tap on one does not block another.
            val hash = System.identityHashCode(userInfo)
            if (limitSet.contains(hash)) return@setOnClickListener
            limitSet.add(hash)
            // The delayed removal unlocks the view one second later; until then any tap returns
            // early and opens nothing.
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            startActivity(CompleteInfoActivity::class.java)
        }

        val myFollow = requireView().findViewById<LinearLayout>(R.id.ll_my_follow)
        myFollow.setOnClickListener {
            val hash = System.identityHashCode(myFollow)
            if (limitSet.contains(hash)) return@setOnClickListener
            limitSet.add(hash)
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            startActivity(FollowingActivity::class.java)
        }

        val notify = requireView().findViewById<LinearLayout>(R.id.ll_notify)
        notify.setOnClickListener {
            val hash = System.identityHashCode(notify)
            if (limitSet.contains(hash)) return@setOnClickListener
            limitSet.add(hash)
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            startActivity(NotifyActivity::class.java)
        }

        val aboutUs = requireView().findViewById<LinearLayout>(R.id.ll_about_us)
        aboutUs.setOnClickListener {
            val hash = System.identityHashCode(aboutUs)
            if (limitSet.contains(hash)) return@setOnClickListener
            limitSet.add(hash)
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            startActivity(AboutUsActivity::class.java)
        }

        val feedback = requireView().findViewById<LinearLayout>(R.id.ll_feedback)
        feedback.setOnClickListener {
            val hash = System.identityHashCode(feedback)
            if (limitSet.contains(hash)) return@setOnClickListener
            limitSet.add(hash)
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            startActivity(FeedbackActivity::class.java)
        }

        val settings = requireView().findViewById<LinearLayout>(R.id.ll_settings)
        settings.setOnClickListener {
            val hash = System.identityHashCode(settings)
            if (limitSet.contains(hash)) return@setOnClickListener
            limitSet.add(hash)
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            startActivity(SettingActivity::class.java)
        }

        // Logout is guarded against double taps the same way as the entries above.
        val logout = requireView().findViewById<TextView>(R.id.tv_logout)
        logout.setOnClickListener {
            val hash = System.identityHashCode(logout)
            if (limitSet.contains(hash)) return@setOnClickListener
            limitSet.add(hash)
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            // A blank token makes onStart skip the profile request the next time this fragment
            // starts.
            SPUtils.putString("token", "")
            startActivity(LoginActivity::class.java)
            // Finishing the host activity takes this screen off the back stack behind the login
            // screen.
            activity?.finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // A null, empty or blank token means no one is logged in, so no request is sent and the
        // header keeps its layout defaults.
        if (SPUtils.getString("token").isNullOrBlank()) return
        lifecycleScope.launch {
            try {
                // The request runs on IO, and the coroutine resumes on the lifecycleScope's
                // dispatcher before any view is touched.
                val response = withContext(Dispatchers.IO) {
                    HttpService.USER_SERVICE.getUser()
                }
                val baseActivity = activity as CommonBaseActivity
                // The avatar and nickname are set only when checkLogin accepts the response for
                // the host activity.
                if (response.checkLogin(baseActivity)) {
                    // pic_tx_nor is passed as the fallback image, and a null userImg is passed
                    // through to load as is.
                    requireView().findViewById<ImageView>(R.id.iv_avatar).load(
                        response.data?.userImg, R.drawable.pic_tx_nor, true
                    )
                    requireView().findViewById<TextView>(R.id.name_tv).text =
                        response.data?.nickName
                }

            } catch (e: Exception) {
                // Any exception from the request, the cast or the view updates is handed to
                // debugToast instead of crashing the fragment.
                e.debugToast()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, even without a token, so the badge is refreshed each time the
        // screen returns to the front.
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            withContext(Dispatchers.IO) {
                // A null response or null data counts as 0 notices.
                val data = HttpService.USER_SERVICE.noticeNum()?.data ?: 0
                withContext(Dispatchers.Main) {
                    // With 3 notices the badge is shown with the text "3"; with 0 it is hidden.
                    if (data > 0) {
                        requireView().findViewById<TextView>(R.id.tv_red).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tv_red).text = data.toString()
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_red).visibility = View.GONE
                    }
                }
            }
        }
    }
}
