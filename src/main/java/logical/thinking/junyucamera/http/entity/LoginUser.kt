/*
 * Holds a logged-in user's profile fields and token; userImg is the only property declared
 * non-nullable.
 */
package logical.thinking.junyucamera.http.entity

data class LoginUser(
    val createTime: String?,
    val dateOfBirth: String?,
    val fullName: String?,
    val gender: Int?,
    val isDelete: Int?,
    val nickName: String?,
    val phone: String?,
    val roleId: String?,
    val state: Int?,
    val token: String?,
    val username: String?,
    val userImg: String,
)
