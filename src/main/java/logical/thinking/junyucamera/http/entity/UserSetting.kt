/*
 * Holds mutable user settings with starting defaults; nothing here reads or validates them.
 */
package logical.thinking.junyucamera.http.entity

import android.os.Environment

/**
 * 用户设置
 */
class UserSetting {
    var address = ""

    var user_name = "admin"

    var password = "admin"

    var device_name = ""

    var is_microphone = false

    var is_videotape = false
    var http_port=8080
    /**
     * Holds an Int default like the port fields beside it.
     */
    var rtmpIp=8082
    var rtsp_port=8083

    /**
     * Read from external storage once, when the instance is constructed, not on each access.
     */
    var sd_path: String = Environment
        .getExternalStorageDirectory().toString()

    var is_route = false
    var route = ""
    var isBeauty=false
    var isVertical=true
    var isHorizontal=true
    var width_ratio = "16:9"

    var isGps=false
    var is_restriction=false
    var isBackground=false
    var brightness=0F
    var isLight=false
    var isTime=false

    var id=""
    var title=""
    var secret=""
    /**
     * The only nullable field; all the others start with non-null defaults.
     */
    var liveTypeId: String? = null
}
