/*
 * Holds one integer message, made through the constructor or getInstance.
 */
package logical.thinking.junyucamera.push

class CommentWrap(message: Int) {
    var message: Int? = message

    companion object {
        fun getInstance(message: Int) = CommentWrap(message = message)
    }
}
