/*
 * Pairs a like count, kept as a String, with a list of LiveComment records.
 */
package logical.thinking.junyucamera.http.entity

class LiveCommentWithLikes {
    var likesNum: String? = ""

    var commentList: ArrayList<LiveComment>? = null
}
