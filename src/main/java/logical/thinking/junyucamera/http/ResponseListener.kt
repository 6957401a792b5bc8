/*
 * Response callbacks with empty default bodies, so implementers override only those needed.
 */
package logical.thinking.junyucamera.http

interface ResponseListener<T> {
    fun onSuccess(data: T?){}
    fun onNotNull(data: T){}
    fun onListNotEmpty(data: List<T>){}
    fun onFailure(){}
 }
