/*
 * Push event record whose five fields all have defaults and define equality.
 */
package logical.thinking.junyucamera.push

data class PushEvent(var liveId: String = "", var event: String = "", var message: String = "", var commentNum: Int = 0, var pointNum: Int = 0)
