/*
 * Declares the Retrofit calls for the camera-device side. These cover the user's device list and
 * device details, the RTMP push targets (list, add, choose, query, rename), the user's device
 * settings, and records of a device being plugged in or pulled out. Each method suspends its
 * coroutine until the reply arrives. The settings toggles take no arguments, so each POST names
 * nothing to switch and the server decides what changes. Most setters send exactly one form field;
 * addDevice sends four.
 */
package logical.thinking.junyucamera.http.service

import java.util.ArrayList

import logical.thinking.junyucamera.http.base.Response
import logical.thinking.junyucamera.http.base.ResponseList
import logical.thinking.junyucamera.http.entity.DeviceInfo
import logical.thinking.junyucamera.http.entity.RTMP
import logical.thinking.junyucamera.http.entity.UserSetting

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** 网络请求的具体接口，分Model管理 */
interface DeviceService {

    /**
     * Takes no parameters, so the server must tell whose devices to return from something other
     * than this request.
     */
    @GET("front/userDevice/getDeviceList")
    suspend fun getDeviceList(): ResponseList<DeviceInfo>

    @GET("front/userDevice/getDeviceInfo")
    suspend fun getDeviceInfo(
        @Query("deviceId")
        deviceId: String
    ): Response<DeviceInfo>

    /**
     * All eight filters default to null, and Retrofit drops null query values, so getRTMPList()
     * with no arguments sends the bare path. Paging values are Strings here, while the other
     * services use Int.
     */
    @GET("front/rtmpSetUp/getRTMPList")
    suspend fun getRTMPList(
        @Query("id") id: String? = null,
        @Query("pageNum") pageNum: String? = null,
        @Query("pageSize") pageSize: String? = null,
        @Query("rtmpName") rtmpName: String? = null,
        @Query("rtmpUrl") rtmpUrl: String? = null,
        @Query("state") state: String? = null,
        @Query("title") title: String? = null,
        @Query("userSettingsId") userSettingsId: String? = null
    ): Response<ArrayList<RTMP>>

    /**
     * All three fields are non-null, so each request sends address, secret and title together.
     */
    @FormUrlEncoded
    @POST("front/rtmpSetUp/add")
    suspend fun rtmpSetUpAdd(
        @Field("address") address: String,
        @Field("secret") secret: String,
        @Field("title") title: String
    ): Response<String>

    /** 选择直播接口 */
    @FormUrlEncoded
    @POST("front/rtmpSetUp/startUsing")
    suspend fun startUsing(@Field("rtmpId") rtmpId: String): Response<String>

    /**
     * 设备获取直播链接
     */
    @GET("front/rtmpSetUp/query")
    suspend fun getRtmpLink(): Response<RTMP>

    /**
     * 获取用户设置
     */
    @GET("front/userSettings/getUserSetting")
    suspend fun getUserSetting(): Response<UserSetting>

    /**
     * 开启/关闭循环录像
     */
    @POST("front/userSettings/onOffCircularVideo")
    suspend fun onOffCircularVideo(): Response<String>


    /**
     * 开启/关闭录音
     */
    @POST("front/userSettings/onOffMicrophone")
    suspend fun onOffMicrophone(): Response<String>

    /**
     * 保存路径到SD卡
     */
    @POST("front/userSettings/onOffSaveSDPath")
    suspend fun onOffSaveSDPath(): Response<String>


    /**
     * Like the other settings setters, this sends one value and no device or setting id.
     */
    @FormUrlEncoded
    @POST("front/userSettings/setDeviceName")
    suspend fun setDeviceName(
        @Field("name") name: String
    ): Response<String>

    @FormUrlEncoded
    @POST("front/userSettings/setPassword")
    suspend fun setPassword(
        @Field("password") password: String
    ): Response<String>

    /**
     * The port goes out as a String, and Retrofit does no range check, so the caller must format
     * and validate it.
     */
    @FormUrlEncoded
    @POST("front/userSettings/setHttpPort")
    suspend fun setHttpPort(
        @Field("port") port: String
    ): Response<String>

    /**
     * Uses the same form key, "port", as setHttpPort; only the path tells the server which port is
     * meant.
     */
    @FormUrlEncoded
    @POST("front/userSettings/setRespPort")
    suspend fun setRespPort(
        @Field("port") port: String
    ): Response<String>

    /**
     * Sends the path text to a different route from the argument-less onOffSaveSDPath toggle.
     */
    @FormUrlEncoded
    @POST("front/userSettings/saveSDPath")
    suspend fun saveSDPath(
        @Field("path") path: String
    ): Response<String>


    @FormUrlEncoded
    @POST("front/userSettings/setUsername")
    suspend fun setUsername(
        @Field("username") username: String): Response<String>

    @POST("front/userSettings/onOff4GRestrict")
    suspend fun onOff4GRestrict(): Response<String>


    /**
     * The rtmpSetUp setters carry no RTMP id, so which entry they change is not chosen by this
     * request.
     */
    @FormUrlEncoded
    @POST("front/rtmpSetUp/setTitle")
    suspend fun setTitle(@Field("title") title: String): Response<String>

    @FormUrlEncoded
    @POST("front/rtmpSetUp/setRtmpName")
    suspend fun setRtmpName(@Field("name") name: String): Response<String>

    /**
     * url is sent unencoded by the caller; Retrofit form-encodes it into the body.
     */
    @FormUrlEncoded
    @POST("front/rtmpSetUp/setRtmpUrl")
    suspend fun setRtmpUrl(@Field("url") url: String): Response<String>


    /** 添加设备使用记录 */
    @FormUrlEncoded
    @POST("front/deviceUseRecord/add")
    suspend fun addDevice(
        @Field("deviceId") deviceId: String,
        @Field("location") location: String,
        @Field("usbId") usbId: String,
        @Field("usbVersion") usbVersion: String,
    ): Response<Any>

    /** 设备退出（拔出） */
    @FormUrlEncoded
    @POST("front/deviceUseRecord/pullOut")
    suspend fun pullOut(@Field("deviceId") deviceId: String?,): Response<Any>
}
