/*
 * Holds one notice's id, title, content, createTime and isRead value.
 */
package logical.thinking.junyucamera.http.entity

data class Notice(
    val content: String?,
    val createTime: String?,
    val id: Int?,
    val isRead: Int?,
    val title: String?
)
