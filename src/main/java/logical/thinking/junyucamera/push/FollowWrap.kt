/*
 * Holds one integer message, made through the constructor or getInstance.
 */
package logical.thinking.junyucamera.push

class FollowWrap(message: Int){
    var message: Int? = message

    companion object {
        fun getInstance(message: Int) = FollowWrap(message = message)
    }
}
