/*
 * Declares the Retrofit calls for live streaming. They cover applying to stream, opening, checking
 * and finishing a broadcast on the device server, and, for viewers, live categories, paged live
 * lists, single broadcasts, comments and likes. Each method suspends until the server replies. A
 * broadcast is addressed by the liveId String passed into the calls that need one.
 */
package logical.thinking.junyucamera.http.service

import logical.thinking.junyucamera.http.base.Response
import logical.thinking.junyucamera.http.base.ResponseList
import logical.thinking.junyucamera.http.entity.Live
import logical.thinking.junyucamera.http.entity.LiveCommentWithLikes
import logical.thinking.junyucamera.http.entity.LiveType

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LiveService {

    /** 进行申请 */
    @FormUrlEncoded
    @POST("front/live/commitApply")
    suspend fun commitApply(
        @Field("gender") gender: Int,
        @Field("idCard") idCard: String,
        @Field("idCardBack") idCardBack: String,
        @Field("idCardFront") idCardFront: String,
        @Field("name") name: String,
        @Field("phone") phone: String,
        @Field("picture") picture: String,
    ): Response<String>


    /** 设备服务器需要开启直播 */
    @POST("front/live/openLive")
    suspend fun openLive(@Query("categoryId") categoryId: String): Response<Live>

    /** 判断是否需要开播 */
    @GET("front/live/isNeedLive")
    suspend fun isNeedLive(): Response<Boolean>


    /**
     * Takes no parameters; the whole type list comes back in one response.
     */
    @GET("front/live/getLiveTypeList")
    suspend fun getLiveTypeList(): ResponseList<LiveType>

    /**
     * A null typeId, pageNum or pageSize is dropped from the query.
     */
    @GET("front/live/getLiveList")
    suspend fun getLiveList(
        @Query("typeId") typeId: String?,
        @Query("pageNum") pageNum: Int?,
        @Query("pageSize") pageSize: Int?
    ): ResponseList<Live>

    /**
     * liveId is non-null, so the query always carries it.
     */
    @GET("front/live/getLive")
    suspend fun getLive(
        @Query("liveId") liveId: String,
    ): Response<Live>

    /**
     * Both content and liveId are non-null, so each request sends both form fields.
     */
    @FormUrlEncoded
    @POST("front/live/comment")
    suspend fun comment(
        @Field("content") content: String,
        @Field("liveId") liveId: String
    ): Response<String>

    /**
     * Returns the comments for one broadcast with no paging parameters.
     */
    @GET("front/live/getLiveComment")
    suspend fun getComment(
        @Query("liveId") liveId: String
    ): Response<LiveCommentWithLikes>


    @FormUrlEncoded
    @POST("front/live/doLikes")
    suspend fun doLikes(
        @Field("liveId") liveId: String
    ): Response<String>

    /**------------ 设备服务器 -------------*/

    @POST("front/live/finishLive")
    suspend fun finishLive(@Query("liveId") liveId: String): Response<Any?>

    /**
     * Overload chosen by arity. This one sends liveId and onlyId in a form body, while the
     * single-argument version puts liveId in the query string of a POST with an empty body.
     */
    @FormUrlEncoded
    @POST("front/live/finishLive")
    suspend fun finishLive(
        @Field("liveId") liveId: String,
        @Field("onlyId") onlyId: String,
    ): Response<String>

}
