/*
 * Holds one comment's content with the commenting user's userId, nickName and headPic.
 */
package logical.thinking.junyucamera.http.entity

data class LiveComment(
    val content: String,
    val headPic: String,
    val nickName: String,
    val userId: Int
) {
}
