/*
 * Holds one notice record; every field is nullable, so a missing value stays null.
 */
package logical.thinking.junyucamera.http.entity

data class NoticeInfo(val content: String?,
                      val createTime: String?,
                      val id: Int?,
                      val isRead: Int?,
                      val title: String?)
