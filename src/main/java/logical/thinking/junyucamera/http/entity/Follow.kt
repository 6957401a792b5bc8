/*
 * Holds a followed user's nullable image, nickname and integer user id.
 */
package logical.thinking.junyucamera.http.entity

data class Follow(
    val image: String?,
    val nickName: String?,
    val userId: Int?
)
