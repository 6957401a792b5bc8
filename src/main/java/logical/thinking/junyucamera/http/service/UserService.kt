/*
 * Declares the Retrofit calls for the user account. These cover registration, login by password or
 * verification code, sending codes, profile upload and update, logout, password reset, sharing,
 * following, feedback, system pages, notices and the follow list. Each method suspends until the
 * server answers. Uploading a file returns a String that replenishUserInfo can later send as
 * image, while login returns a LoginUser.
 */
package logical.thinking.junyucamera.http.service

import java.util.HashMap

import logical.thinking.junyucamera.http.base.Response
import logical.thinking.junyucamera.http.base.ResponseList
import logical.thinking.junyucamera.http.entity.Follow
import logical.thinking.junyucamera.http.entity.LoginUser
import logical.thinking.junyucamera.http.entity.Notice
import logical.thinking.junyucamera.http.entity.NoticeInfo

import okhttp3.MultipartBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface UserService {

    /**
     * @param phone 手机号码
     */
    @FormUrlEncoded
    @POST("front/user/register")
    suspend fun register(
        @Field("password") password: String,
        @Field("phone") phone: String,
        @Field("verify") verify: String
    ): Response<String>

    /**
     * @param phone 手机号码
     */
    @FormUrlEncoded
    @POST("front/user/loginWithVerifyCode")
    suspend fun loginWithVerifyCode(
        @Field("phone") phone: String,
        @Field("verify") verify: String
    ): Response<LoginUser>

    /**
     * @param phone 手机号码
     */
    @FormUrlEncoded
    @POST("front/user/sendVerifyCode")
    suspend fun sendVerifyCode(@Field("phone") phone: String): Response<String>

    /**
     * Both fields are non-null, so password and phone always go in the form body.
     */
    @FormUrlEncoded
    @POST("front/user/doLogin")
    suspend fun doLogin(
        @Field("password") password: String,
        @Field("phone") phone: String
    ): Response<LoginUser>

    /**
     * Sends one part, whose name and headers come from the MultipartBody.Part the caller builds.
     */
    @Multipart
    @POST("front/user/uploadFile")
    suspend fun uploadFile(
        @Part uploadFile: MultipartBody.Part
    ): Response<String>

    /**
     * A null gender is omitted from the form, while birthday, image and nickName are always sent.
     */
    @FormUrlEncoded
    @POST("front/user/replenishUserInfo")
    suspend fun replenishUserInfo(
        @Field("birthday") birthday: String,
        @Field("gender") gender: Int?,
        @Field("image") image: String,
        @Field("nickName") nickName: String
    ): Response<String>

    @GET("front/user/getUser")
    suspend fun getUser(): Response<LoginUser>

    @POST("front/user/logout")
    suspend fun logout(): Response<String>

    /**
     * The code field is named verification here, while register and loginWithVerifyCode use
     * verify, so the two cannot share one field name.
     */
    @FormUrlEncoded
    @POST("front/user/forgetPassword")
    suspend fun forgetPassword(
        @Field("password") password: String,
        @Field("phone") phone: String,
        @Field("verification") verification: String,
    ): Response<String>

    /**
     * Sends the same dynamicId form key as CommunityService.shareRecord, but to a user path.
     */
    @FormUrlEncoded
    @POST("front/user/share")
    suspend fun share(@Field("dynamicId") dynamicId: String): Response<String>

    @FormUrlEncoded
    @POST("front/user/doFollow")
    suspend fun doFollow(@Field("userId") userId: String): Response<String>


    @FormUrlEncoded
    @POST("front/user/updateNickName")
    suspend fun updateNickName(@Field("nickName") nickName: String): Response<String>

    /**
     * Takes no parameters and reads the result as a single String.
     */
    @GET("front/systemSetup/getStartUpPage")
    suspend fun getStartUpPage(): Response<String>

    @GET("front/systemSetup/getUserProtocol")
    suspend fun getUserProtocol(): Response<String>

    /**
     * The reply is parsed into a String-to-String map, so every value must arrive as a string.
     */
    @GET("front/user/getAboutUs")
    suspend fun getAboutUs(): Response<HashMap<String,String>>

    /**
     * images is one form field, so any number of images must be packed into a single String by the
     * caller.
     */
    @FormUrlEncoded
    @POST("front/feedback/add")
    suspend fun add(
        @Field("content") content: String,
        @Field("images") images: String,
    ): Response<String>

    /**
     * Takes no parameters; the count comes back as an Int.
     */
    @GET("front/user/noticeNum")
    suspend fun noticeNum(): Response<Int>


    /**
     * A null filter, pageNum, pageSize or state is dropped from the query.
     */
    @GET("front/user/getNoticeList")
    suspend fun getNoticeList(
        @Query("deviceCoding") deviceCoding: String?,
        @Query("deviceNumber") deviceNumber: String?,
        @Query("endTime") endTime: String?,
        @Query("pageNum") pageNum: Int?,
        @Query("pageSize") pageSize: Int?,
        @Query("startTime") startTime: String?,
        @Query("state") state: Int?,
    ): ResponseList<Notice>

    /** 获取更加详细的通知信息 */
    @GET("front/user/getNoticeInfo")
    suspend fun getNoticeInfo(@Query("id") id: String): Response<NoticeInfo>


    /**
     * Every null argument is dropped from the query.
     */
    @GET("front/user/getFollowList")
    suspend fun getFollowList(
        @Query("concernedPeopleId") concernedPeopleId: Int?,
        @Query("createTime") createTime: String?,
        @Query("id") id: Int?,
        @Query("pageNum") pageNum: Int?,
        @Query("pageSize") pageSize: Int?,
        @Query("userId") userId: Int?,
        @Query("watchedNicknames") watchedNicknames: String?,
    ):ResponseList<Follow>

}
