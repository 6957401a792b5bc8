/*
 * Models one comment with its author, the user it answers, counts and integer flags, all nullable;
 * replies nest through the children list.
 */
package logical.thinking.junyucamera.http.entity

data class ChildReview(
    val beCommentUser: String?,
    val beCommentUserName: String?,
    val children: List<Children>?,
    val commentId: Int?,
    val commentNum: Int?,
    val commentTime: String?,
    val commentUser: Int?,
    val commentUserName: String?,
    val commentUserPic: String?,
    val content: String?,
    val dynamicId: Int?,
    val isRecommend: Int?,
    val isRoofPlacement: Int?,
    val isShield: Int?,
    val replyCommentId: Int?
) {
    /**
     * Children has the same fields and refers to itself through its own children list, so a reply
     * tree can nest to any depth, ending where children is null or empty.
     */
    data class Children(
        val beCommentUser: String?,
        val beCommentUserName: String?,
        val children: List<Children>?,
        val commentId: Int?,
        val commentNum: Int?,
        val commentTime: String?,
        val commentUser: Int?,
        val commentUserName: String?,
        val commentUserPic: String?,
        val content: String?,
        val dynamicId: Int?,
        val isRecommend: Int?,
        val isRoofPlacement: Int?,
        val isShield: Int?,
        val replyCommentId: Int?
    )
}
