/*
 * Screen where the user enters a title, an RTMP address and a name and submits them to the server.
 * Tapping an input's frame focuses that field, and the back icon ignores repeated taps. Confirm
 * checks the address, sends the request off the main thread, and closes the screen only when the
 * result passes its error-code check.
 */
package logical.thinking.junyucamera.module.camera.activity

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.KeyboardUtils
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import com.renneza.common.http.MyDispatchers
import kotlinx.android.synthetic.main.activity_rtmp_add.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.http.HttpService

class RTMPAddActivity : BaseActivity(R.layout.activity_rtmp_add) {
    override fun initView() {
        // Tapping anywhere in the frame moves focus into its field and opens the soft keyboard.
        fl_title_input_container.setOnClickListener {
            et_title_input.requestFocus()
            KeyboardUtils.showSoftInput(et_title_input)
        }

        fl_rtmp_address_input_container.setOnClickListener {
            et_rtmp_address_input.requestFocus()
            KeyboardUtils.showSoftInput(et_rtmp_address_input)
        }

        fl_rtmp_name_input_container.setOnClickListener {
            et_rtmp_name_input.requestFocus()
            KeyboardUtils.showSoftInput(et_rtmp_name_input)
        }

        val backView = fl_left_icon_container
        backView.setOnClickListener {
            // Ignore repeated clicks on the same view within one second
            val viewId = System.identityHashCode(backView)
            if (limitSet.contains(viewId)) {
                return@setOnClickListener
            }
            limitSet.add(viewId)
            clickHandler.postDelayed({ limitSet.remove(viewId) }, 1000L)
            onBackPressed()
        }
        tv_confirm.setOnClickListener {
            val title = et_title_input.text.toString()
            val rtmpAddress = et_rtmp_address_input.text.toString()
            val rtmpName = et_rtmp_name_input.text.toString()

            // Only the address is required, and whitespace-only counts as empty; a blank title or
            // name is still sent.
            if (rtmpAddress.isBlank()) {
                toast("请输入地址")
                return@setOnClickListener
            }

            showProgress()
            lifecycleScope.launch(MyDispatchers.errorMainContext) {
                try {
                    val result = withContext(Dispatchers.IO) { HttpService.DEVICE.rtmpSetUpAdd(rtmpAddress, rtmpName, title) }
                    // The server message is shown either way, but a failed code leaves the screen
                    // open for editing and retrying.
                    toast(result.message)
                    if (result.checkErrorCode()) {
                        finish()
                    }
                } catch (e: Exception) {
                    toast("网络错误")
                } finally {
                    hideProgress()
                }
            }
        }
    }
}
