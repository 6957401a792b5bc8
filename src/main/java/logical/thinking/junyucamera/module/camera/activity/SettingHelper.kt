/*
 * Backs the camera settings screen: each method gets the MySettingItem row the user tapped,
 * changes one field of the stored settings object and updates the row's text. Every change is a
 * read-modify-write: getSetting() loads the object, one field is assigned, and setSetting() writes
 * it back. Switch rows flip with toggle(), and some post a "key:value" string through EventBus for
 * subscribers. Text rows go through DialogUtils.showOneInputDialog. The three RTMP fields are
 * first sent with HttpService.DEVICE and saved locally only when the reply code is 200.
 */
package logical.thinking.junyucamera.module.camera.activity

import android.app.Dialog
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.log
import com.renneza.common.ext.toast
import com.renneza.common.http.errorMainContext
import kotlinx.coroutines.launch
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.push.MessageWrap
import logical.thinking.junyucamera.utils.getSetting
import logical.thinking.junyucamera.utils.setSetting
import logical.thinking.junyucamera.view.MySettingItem
import org.greenrobot.eventbus.EventBus

/**
 * Holds only the activity, used as the dialog context and for its lifecycleScope; no state
 * survives between calls, and each dialog keeps its own locals.
 */
class SettingHelper(private val activity: SettingActivity) {

    /**
     * 画面比例
     */
    fun aspectRadio(item: MySettingItem) {
        // Builds a dialog with three ratio rows plus confirm and cancel; the choice lives in the
        // locals below and reaches the settings only on confirm, so cancel changes nothing.
        val dialog = Dialog(activity, R.style.EasyDialogStyle)
        dialog.setContentView(R.layout.dialog_aspect_radio)
        val rl16to9Container = dialog.findViewById<RelativeLayout>(R.id.rl_16_9_container)
        val rl4to3Container = dialog.findViewById<RelativeLayout>(R.id.rl_4_3_container)
        val rl1to1Container = dialog.findViewById<RelativeLayout>(R.id.rl_1_1_container)
        val rb16to9 = dialog.findViewById<RadioButton>(R.id.rb_16_9)
        val rb4to3 = dialog.findViewById<RadioButton>(R.id.rb_4_3)
        val rb1to1 = dialog.findViewById<RadioButton>(R.id.rb_1_1)
        val tvConfirm = dialog.findViewById<TextView>(R.id.tv_confirm)
        val tvCancel = dialog.findViewById<TextView>(R.id.tv_cancel)
        // lastChecked is the button to clear on the next pick; lastSelected is the string confirm
        // will save, starting as the row's current text.
        var lastChecked: RadioButton? = null
        var lastSelected: String? = item.content
        // Pre-checks the button matching the row's text; any other text checks 16:9 while
        // lastSelected keeps that text.
        when (lastSelected) {
            "16:9" -> {
                rb16to9.isChecked = true
                lastChecked = rb16to9
            }
            "4:3" -> {
                rb4to3.isChecked = true
                lastChecked = rb4to3
            }
            "1:1" -> {
                rb1to1.isChecked = true
                lastChecked = rb1to1
            }
            else -> {
                rb16to9.isChecked = true
                lastChecked = rb16to9
            }
        }
        // Each click handler debounces: the view's identity hash goes into limitSet and is removed
        // 1000 ms later through clickHandler, so a second tap on the same view within that second
        // returns early; taps on different views do not block each other.
        rl16to9Container.setOnClickListener {
            val hashCode = System.identityHashCode(rl16to9Container)
            if (limitSet.contains(hashCode)) return@setOnClickListener
            limitSet.add(hashCode)
            clickHandler.postDelayed({
                limitSet.remove(hashCode)
            }, 1000L)
            // The buttons are set by hand, so the previous one is cleared first to keep a single
            // button checked; from 16:9, tapping the 4:3 row unchecks rb16to9, checks rb4to3 and
            // sets lastSelected to "4:3".
            lastChecked?.isChecked = false
            rb16to9.isChecked = true
            lastChecked = rb16to9
            lastSelected = "16:9"
            log("选中项${lastSelected}")
        }
        rl4to3Container.setOnClickListener {
            val hashCode = System.identityHashCode(rl4to3Container)
            if (limitSet.contains(hashCode)) return@setOnClickListener
            limitSet.add(hashCode)
            clickHandler.postDelayed({
                limitSet.remove(hashCode)
            }, 1000L)
            lastChecked?.isChecked = false
            rb4to3.isChecked = true
            lastChecked = rb4to3
            lastSelected = "4:3"
            log("选中项${lastSelected}")
        }
        rl1to1Container.setOnClickListener {
            val hashCode = System.identityHashCode(rl1to1Container)
            if (limitSet.contains(hashCode)) return@setOnClickListener
            limitSet.add(hashCode)
            clickHandler.postDelayed({
                limitSet.remove(hashCode)
            }, 1000L)
            lastChecked?.isChecked = false
            rb1to1.isChecked = true
            lastChecked = rb1to1
            lastSelected = "1:1"
            log("选中项${lastSelected}")
        }
        tvConfirm.setOnClickListener {
            val hashCode = System.identityHashCode(tvConfirm)
            if (limitSet.contains(hashCode)) return@setOnClickListener
            limitSet.add(hashCode)
            clickHandler.postDelayed({
                limitSet.remove(hashCode)
            }, 1000L)
            // Saves the ratio to the row text and to width_ratio, then posts the bare ratio
            // string, such as "4:3", with no key prefix, unlike the switch events below.
            item.content = lastSelected.toString()
            val setting = getSetting()
            setting.width_ratio = lastSelected.toString()
            setSetting(setting)
            dialog.dismiss()
            EventBus.getDefault().post(MessageWrap.getInstance(lastSelected.toString()))
        }
        tvCancel.setOnClickListener {
            val hashCode = System.identityHashCode(tvCancel)
            if (limitSet.contains(hashCode)) return@setOnClickListener
            limitSet.add(hashCode)
            clickHandler.postDelayed({
                limitSet.remove(hashCode)
            }, 1000L)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * 移动网络使用限制
     */
    fun onOff4GRestrict(item: MySettingItem) {
        // toggle() flips the row and returns the new state, which is stored in is_restriction and
        // posted as "4g:" plus that state, for example "4g:true".
        val onOff = item.toggle()
        val setting = getSetting()
        setting.is_restriction = onOff
        setSetting(setting)
        EventBus.getDefault().post(MessageWrap.getInstance("4g:$onOff"))
    }

    /**
     * 循环录像
     */
    fun onOffCircularVideo(item: MySettingItem) {
        // Same flow as the other switches but posts no event, so only the stored is_videotape
        // changes.
        val onOff = item.toggle()
        val setting = getSetting()
        setting.is_videotape = onOff
        setSetting(setting)
    }

    /**
     * 语音收录
     */
    fun onOffMicrophone(item: MySettingItem) {
        val onOff = item.toggle()
        val setting = getSetting()
        setting.is_microphone = onOff
        setSetting(setting)
        // The state stored in is_microphone is posted under the "mute:" prefix.
        EventBus.getDefault().post(MessageWrap.getInstance("mute:$onOff"))
    }

    /**
     * Flips the row, stores the state in is_route and posts it as "route:" plus the state; the
     * path itself is saved separately by saveSDPath.
     */
    fun onOffSaveSDPath(item: MySettingItem) {
        val onOff = item.toggle()
        val setting = getSetting()
        setting.is_route = onOff
        setSetting(setting)
        EventBus.getDefault().post(MessageWrap.getInstance("route:$onOff"))
    }

    /**
     * Writes the path into sd_path without touching any row or posting an event.
     */
    fun saveSDPath(path:String){
        val setting = getSetting()
        setting.sd_path = path
        setSetting(setting)
    }
    /**
     * 设备名称
     */
    fun setDeviceName(item: MySettingItem) {
        // The callback gets the input and trims it; on empty text it shows a toast and returns
        // without dismissing, so the dialog stays open for another try. The same guard opens every
        // input dialog below.
        DialogUtils.showOneInputDialog(activity,item.content,"设置设备名称") { input,dialog ->
            val text = input.trim()
            if (text.isEmpty()) {
                toast("输入不能为空")
                return@showOneInputDialog
            }
            val setting = getSetting()
            setting.device_name = text
            setSetting(setting)
            item.content = text
            dialog.dismiss()
        }
    }

    /**
     * Http端口
     */
    fun setHttpPort(item: MySettingItem) {
        DialogUtils.showOneInputDialog(activity,item.content,"设置Http端口") { input,dialog ->
            val text = input.trim()
            if (text.isEmpty()) {
                toast("输入不能为空")
                return@showOneInputDialog
            }
            // The row shows the typed text before parsing; "8081" stores 8081 in http_port, while
            // non-numeric text makes toInt() throw, which is caught below.
            item.content = text
            val setting = getSetting()
            try{
                setting.http_port = item.content?.toInt()?:8080
            }catch(e:Exception){
                // not a number: the stored port stays as it was
            }
            setSetting(setting)
            dialog.dismiss()
        }
    }

    /**
     * 密码
     */
    fun setPassword(item: MySettingItem) {
        DialogUtils.showOneInputDialog(activity,item.content,"设置密码") { input,dialog ->
            val text = input.trim()
            if (text.isEmpty()) {
                toast("输入不能为空")
                return@showOneInputDialog
            }
            item.content = text
            val setting = getSetting()
            setting.password = text
            setSetting(setting)
            dialog.dismiss()
        }
    }

    /**
     * Rtsp端口
     */
    fun setRespPort(item: MySettingItem) {
        // Same flow as setHttpPort but for rtsp_port, with 8083 used only when the row content is
        // null.
        DialogUtils.showOneInputDialog(activity,item.content,"设置RTSP端口") { input,dialog ->
            val text = input.trim()
            if (text.isEmpty()) {
                toast("输入不能为空")
                return@showOneInputDialog
            }
            item.content = text
            val setting = getSetting()
            try{
                setting.rtsp_port = item.content?.toInt()?:8083
            }catch(e:Exception){
                // not a number: the stored port stays as it was
            }
            setSetting(setting)
            dialog.dismiss()
        }
    }

    /**
     * 账号
     */
    fun setUsername(item: MySettingItem) {
        DialogUtils.showOneInputDialog(activity,item.content,"设置用户名") { input,dialog ->
            val text = input.trim()
            if (text.isEmpty()) {
                toast("输入不能为空")
                return@showOneInputDialog
            }
            item.content = text
            val setting = getSetting()
            // user_name takes the row text just set, which equals the trimmed input.
            setting.user_name = item.content.toString()
            setSetting(setting)
            dialog.dismiss()
        }
    }

    /**
     * RTMP标题
     */
    fun setRtmpTitle(item: MySettingItem) {
        DialogUtils.showOneInputDialog(activity,item.content,"设置RTMP标题") { input,dialog ->
            val text = input.trim()
            if (text.isEmpty()) {
                toast("输入不能为空")
                return@showOneInputDialog
            }
            (activity).lifecycleScope.launch(errorMainContext){
                val result = HttpService.DEVICE.setTitle(text)
                toast(result.message)
                if (result.code == 200){
                    item.content = text
                    val setting = getSetting()
                    setting.title = item.content.toString()
                    setSetting(setting)
                }
            }
            // The dialog closes right after the request starts, not when it finishes, so a
            // rejected value is reported only through the toast and the row keeps its old text.
            dialog.dismiss()
        }
    }

    /**
     * RTMP推流视频名称
     */
    fun setRtmpName(item: MySettingItem) {
        DialogUtils.showOneInputDialog(activity,item.content," 设置RTMP视频名称/密钥") { input,dialog ->
            val text = input.trim()
            if (text.isEmpty()) {
                toast("输入不能为空")
                return@showOneInputDialog
            }
            (activity).lifecycleScope.launch(errorMainContext){
                // Stored in the secret field on success, in the same request-then-save flow as
                // setRtmpTitle.
                val result = HttpService.DEVICE.setRtmpName(text)
                toast(result.message)
                if (result.code == 200){
                    item.content = text
                    val setting = getSetting()
                    setting.secret = item.content.toString()
                    setSetting(setting)
                }
            }
            dialog.dismiss()
        }
    }

    /**
     * RTMP推流地址
     */
    fun setRtmpUrl(item: MySettingItem) {
        DialogUtils.showOneInputDialog(activity,item.content,"设置RTMP推流地址") { input,dialog ->
            val text = input.trim()
            if (text.isEmpty()) {
                toast("输入不能为空")
                return@showOneInputDialog
            }
            (activity).lifecycleScope.launch(errorMainContext){
                // Stores the URL in route on success; here the toast comes after the save rather
                // than before it.
                val result = HttpService.DEVICE.setRtmpUrl(text)
                if (result.code == 200){
                    item.content = text
                    val setting = getSetting()
                    setting.route = item.content.toString()
                    setSetting(setting)
                }
                toast(result.message)
            }
            dialog.dismiss()
        }
    }


}
