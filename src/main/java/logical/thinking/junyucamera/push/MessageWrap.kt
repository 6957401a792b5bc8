/*
 * Holds one text message, made through the constructor or getInstance.
 */
package logical.thinking.junyucamera.push

class MessageWrap(message: String) {
    var message: String? = message

    companion object {
        fun getInstance(message: String) = MessageWrap(message = message)
    }
}
