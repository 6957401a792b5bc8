/*
 * Response base: check() passes only when code is 200 and the subclass's checkEmpty() returns
 * true.
 */
package logical.thinking.junyucamera.http.base

abstract class BaseResponse<T> {

    var code: Int = 0

    var message: String? = null

    var success: Boolean = false

    abstract fun data(): T?

    abstract fun checkEmpty(): Boolean

    fun checkErrorCode(): Boolean = code == 200

    fun check(): Boolean = checkErrorCode() && checkEmpty()

}
