package logical.thinking.junyucamera.http.entity

/**
 * 获取到的直播数据
 *
 * @property secret 密钥
 * @property status 直播状态
 * @property streamAddress 直播地址
 * @property title 直播名称
 */
data class RTMP(val secret:String?,val status:String?,val streamAddress:String?,val title:String?,val id:String?)
