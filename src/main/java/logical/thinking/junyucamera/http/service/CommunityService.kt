/*
 * Declares the Retrofit calls for the community feed: post categories, paged post lists, single
 * posts, view, share and like records, paged comments and child replies, commenting, and
 * publishing a post with uploaded files. Every method is a suspend function, so the caller runs it
 * inside a coroutine and the call suspends until the server answers. None of the calls keeps state
 * between requests, so they can be made in any order; a post id is simply passed to each call that
 * needs one.
 */
package logical.thinking.junyucamera.http.service

import java.util.ArrayList
import java.util.HashMap

import logical.thinking.junyucamera.http.base.Response
import logical.thinking.junyucamera.http.base.ResponseList
import logical.thinking.junyucamera.http.entity.ChildReview
import logical.thinking.junyucamera.http.entity.DynamicCategory
import logical.thinking.junyucamera.http.entity.DynamicDetail

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

interface CommunityService {

    @GET("front/dynamicCategory/getCategory")
    suspend fun getCategory(): ResponseList<DynamicCategory>

    /**
     * A null isFollow, isShare, pageNum, pageSize, type or userId (sent as followId) is left out of
     * the query.
     */
    @GET("front/dynamic/list")
    suspend fun list(@Query("isFollow") isFollow: Int?,
                     @Query("isShare") isShare: Int?,
                     @Query("pageNum") pageNum: Int?,
                     @Query("pageSize") pageSize: Int?,
                     @Query("type") type: Int?,
                     @Query("followId") userId: String?)
    : ResponseList<DynamicDetail>

    @GET("front/dynamic/findById")
    suspend fun findById(
        @Query("dynamicId")
        dynamicId: String
    ): Response<DynamicDetail>

    @FormUrlEncoded
    @POST("front/dynamic/addRecord")
    suspend fun addRecord(@Field("dynamicId") dynamicId: String)
    : Response<String>

    @FormUrlEncoded
    @POST("front/dynamic/shareRecord")
    suspend fun shareRecord(@Field("dynamicId") dynamicId: String): Response<String>

    @FormUrlEncoded
    @POST("front/dynamic/doLikes")
    suspend fun doLikes(@Field("dynamicId") dynamicId: String)
    : Response<String>

    /**
     * Overload of the String version on the same path, chosen by argument type. A null dynamicId
     * leaves the form body without that field.
     */
    @FormUrlEncoded
    @POST("front/dynamic/doLikes")
    suspend fun doLikes(@Field("dynamicId") dynamicId: Int?): Response<Int>


    /**
     * A null dynamicId, pageNum or pageSize is dropped from the query.
     */
    @GET("front/dynamicComment/listPage")
    suspend fun listPage(
        @Query("dynamicId") dynamicId: Int?,
        @Query("pageNum") pageNum: Int?,
        @Query("pageSize") pageSize: Int?
    ): ResponseList<ChildReview>

    @Multipart
    @POST("front/dynamic/publishDynamic")
    suspend fun publishDynamic(
        @PartMap map:HashMap<String, RequestBody>,
        @Part uploadFiles:ArrayList<MultipartBody.Part>
    ) : Response<String>

    /**
     * All three query values are non-null, so each request carries commentId, pageNum and
     * pageSize.
     */
    @GET("front/dynamicComment/getChildReview")
    suspend fun getChildReview(
        @Query("commentId") commentId:String,
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize:Int)
    : Response<ChildReview>

    /**
     * A null beCommentId, beCommentUser or dynamicId is left out of the form, while comment is
     * always sent. With all three ids null, only the text reaches the server.
     */
    @FormUrlEncoded
    @POST("front/dynamicComment/comment")
    suspend fun comment(
        @Field("beCommentId") beCommentId:Int?,
        @Field("beCommentUser")beCommentUser:Int?,
        @Field("comment") comment:String,
        @Field("dynamicId")dynamicId:Int?): Response<String>

}
