/*
 * Keeps the user's settings as a Gson JSON string in SPUtils and holds the selected USB camera. It
 * also provides the DCIM/UsbCamera folder and caches the server's live flag.
 */
package logical.thinking.junyucamera.utils

import android.hardware.usb.UsbDevice
import android.os.Environment
import com.google.gson.Gson
import com.renneza.common.http.errorIOContext
import com.renneza.common.utils.SPUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.UserSetting

private const val KEY_SETTING = "user_setting"
private const val KEY_NEED_LIVE = "is_need_live"

/** 当前选中的USB摄像头 */
var usbDevice: UsbDevice? = null

fun getSetting(): UserSetting =
    SPUtils.getString(KEY_SETTING)?.let { Gson().fromJson(it, UserSetting::class.java) } ?: UserSetting()

fun setSetting(setting: UserSetting) = SPUtils.putString(KEY_SETTING, Gson().toJson(setting))

/** 默认拍照保存目录 */
fun getSDCARD_PATH(): String =
    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "UsbCamera").apply { mkdirs() }.path

/**
 * Answers from the last saved server reply (false before the first one) and refreshes it in the
 * background.
 */
fun isNeedLive(): Boolean {
    // The coroutine is not tied to any lifecycle; its result only changes what later calls return.
    CoroutineScope(errorIOContext).launch {
        val response = HttpService.LIVE.isNeedLive()
        // A null or non-true data value stores false.
        if (response.code == 200) SPUtils.putBoolean(KEY_NEED_LIVE, response.data == true)
    }
    return SPUtils.getSharedPref().getBoolean(KEY_NEED_LIVE, false)
}
