/*
 * Runs the camera app's settings screen, where each row is a MySettingItem whose clicks go through
 * a one-second debounced listener. loadData fills every row from the stored settings object, and
 * onStart then requests the RTMP link from the server and overwrites the name, URL and title rows
 * with it. Toggles and the storage-folder pickers do a read-modify-write through getSetting and
 * setSetting, and a folder change also posts a "recordPath" EventBus message. SettingHelper
 * handles the remaining rows.
 */
package logical.thinking.junyucamera.module.camera.activity

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.http.MyDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.push.MessageWrap
import logical.thinking.junyucamera.utils.FileUtil
import logical.thinking.junyucamera.utils.FolderFilePicker
import logical.thinking.junyucamera.utils.getSetting
import logical.thinking.junyucamera.utils.setSetting
import logical.thinking.junyucamera.view.MySettingItem
import org.greenrobot.eventbus.EventBus

/**
 * Click listener that ignores further clicks on the same view for one second.
 */
private inline fun <T : View> T.click(crossinline block: (T) -> Unit) {
    setOnClickListener {
        // Inside the listener lambda, `this` is the extended view, so each view gets its own key
        // while all views share one limitSet.
        val key = System.identityHashCode(this)
        if (limitSet.contains(key)) {
            return@setOnClickListener
        }
        // The key is removed after 1000 ms, so a second tap within that window returns early and
        // never reaches block.
        limitSet.add(key)
        clickHandler.postDelayed({ limitSet.remove(key) }, 1000L)
        // The view is passed on as its own type, so handlers can pass the MySettingItem straight
        // to SettingHelper.
        block(this)
    }
}

class SettingActivity :
    BaseActivity(R.layout.activity_setting) {
    private lateinit var helper: SettingHelper
    /**
     * onActivityResult compares against this request code to spot the result of a folder
     * selection.
     */
    var FILE_SELECTOR_CODE = 1001


    override fun initView() {
        helper = SettingHelper(this)
        findViewById<MySettingItem>(R.id.item_rtmp_setting_manager).click {
            startActivity(
                RTMPSettingActivity::class.java
            )
        }
        findViewById<MySettingItem>(R.id.item_4gb_file_limit).click {
            helper.onOff4GRestrict(it)
        }
        findViewById<MySettingItem>(R.id.item_save_to_sd_card).click {
            helper.onOffSaveSDPath(it)
        }
        findViewById<MySettingItem>(R.id.item_is_gps).click {
            // The row is toggled before its checked state is read, so the stored value is the new
            // state. For example, a row that was off is saved as on.
            getSetting().also { setting ->
                findViewById<MySettingItem>(R.id.item_is_gps).toggle()
                setting.isGps = findViewById<MySettingItem>(R.id.item_is_gps).checked
                setSetting(setting)
            }
        }
        findViewById<MySettingItem>(R.id.item_is_time).click {
            getSetting().also { setting ->
                findViewById<MySettingItem>(R.id.item_is_time).toggle()
                setting.isTime = findViewById<MySettingItem>(R.id.item_is_time).checked
                setSetting(setting)
            }
        }
        findViewById<MySettingItem>(R.id.item_set_sd_card_path).click {
            // The picked path is saved first, then shown in the row, then announced with
            // "recordPath". Anything listening for that message therefore reads the settings after
            // the new path is already stored.
            FolderFilePicker(this, object : FolderFilePicker.PickPathEvent {
                override fun onPickEvent(s: String) {
                    getSetting().also {
                        it.sd_path = s
                        setSetting(it)
                    }
                    findViewById<MySettingItem>(R.id.item_set_sd_card_path).content = s
                    EventBus.getDefault().post(MessageWrap.getInstance("recordPath"))
                }
            }).show()
        }
        findViewById<MySettingItem>(R.id.item_device_name).click {
            helper.setDeviceName(it)
        }
        findViewById<MySettingItem>(R.id.item_title).click {
            helper.setRtmpTitle(it)
        }
        findViewById<MySettingItem>(R.id.item_http_port).click {
            helper.setHttpPort(it)
        }
        findViewById<MySettingItem>(R.id.item_user_name).click {
            helper.setUsername(it)
        }
        findViewById<MySettingItem>(R.id.item_password).click {
            helper.setPassword(it)
        }
        findViewById<MySettingItem>(R.id.item_rtmp_name).click {
            helper.setRtmpName(it)
        }
        findViewById<MySettingItem>(R.id.item_rtmp_url).click {
            helper.setRtmpUrl(it)
        }

    }

    override fun onStart() {
        super.onStart()
        // The request runs on the IO dispatcher, but the view updates run back in the launching
        // context. The launch is tied to lifecycleScope, so it is cancelled with the activity.
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            val response = withContext(Dispatchers.IO) {
                HttpService.DEVICE.getRtmpLink()
            }
            // Rows change only on code 200 with non-null data. A null field clears its row to an
            // empty string rather than keeping the value shown before.
            if (response.code == 200) {
                response.data?.also { rtmp ->
                    findViewById<MySettingItem>(R.id.item_rtmp_name).content = rtmp.secret ?: ""
                    findViewById<MySettingItem>(R.id.item_rtmp_url).content =
                        rtmp.streamAddress ?: ""
                    findViewById<MySettingItem>(R.id.item_title).content = rtmp.title ?: ""
                }
            }
        }
    }

    /**
     * Each row is filled from one settings snapshot. Here title is the only field that gets a null
     * fallback.
     */
    override fun loadData() {
        getSetting().also { setting ->
            findViewById<MySettingItem>(R.id.item_4gb_file_limit).checked = setting.is_restriction
            findViewById<MySettingItem>(R.id.item_save_to_sd_card).checked = setting.is_route
            findViewById<MySettingItem>(R.id.item_set_sd_card_path).content = setting.sd_path
            findViewById<MySettingItem>(R.id.item_device_name).content = setting.device_name
            findViewById<MySettingItem>(R.id.item_title).content = setting.title?:""
            findViewById<MySettingItem>(R.id.item_user_name).content = setting.user_name
            findViewById<MySettingItem>(R.id.item_password).content = setting.password
            // The port is turned into text through a string template because content is set as a
            // string.
            findViewById<MySettingItem>(R.id.item_http_port).content = "${setting.http_port}"
            findViewById<MySettingItem>(R.id.item_rtmp_name).content = setting.secret
            findViewById<MySettingItem>(R.id.item_rtmp_url).content = setting.route
            findViewById<MySettingItem>(R.id.item_gps_location).content = setting.address
            findViewById<MySettingItem>(R.id.item_is_time).checked = setting.isTime
            findViewById<MySettingItem>(R.id.item_is_gps).checked = setting.isGps
        }
    }

    /**
     * Only a successful result for FILE_SELECTOR_CODE is handled. Any other request or a cancelled
     * result falls through after the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_SELECTOR_CODE && resultCode == RESULT_OK) {
            if (resultCode == RESULT_OK) {
                // A missing Intent or URI returns before anything is saved, so the stored path
                // stays unchanged.
                val uri = data?.data ?: return
                getSetting().also {
                    // The tree URI from the folder chooser is turned into a filesystem path by
                    // FileUtil before it is stored.
                    it.sd_path = "${FileUtil.getFullPathFromTreeUri(uri, this)}"
                    setSetting(it)
                    findViewById<MySettingItem>(R.id.item_set_sd_card_path).content = it.sd_path
                }
                EventBus.getDefault().post(MessageWrap.getInstance("recordPath"))
            }
        }
    }
}
