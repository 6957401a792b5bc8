/*
 * Pairs a nullable integer id with a nullable name string.
 */
package logical.thinking.junyucamera.http.entity

data class DynamicCategory(
    val id: Int?,
    val name: String?
)
