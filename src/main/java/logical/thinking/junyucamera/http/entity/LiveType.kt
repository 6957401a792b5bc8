/*
 * Pairs a live category's typeId with its typeName; both may be null.
 */
package logical.thinking.junyucamera.http.entity

data class LiveType(
    val typeId: String?,
    val typeName: String?
)
