/*
 * Holds a list payload; checkEmpty is true only for a non-null, non-empty list.
 */
package logical.thinking.junyucamera.http.base

class ResponseList<T> : BaseResponse<List<T>>() {

    var data: List<T>? = null

    override fun data(): List<T>? = data

    override fun checkEmpty(): Boolean = (!data.isNullOrEmpty())

}
