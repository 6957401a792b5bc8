/*
 * Wraps a single Int message; getInstance simply constructs a new wrapper.
 */
package logical.thinking.junyucamera.push

class TabWrap {
    var message:Int?=null
    constructor(message: Int){
       this.message=message
    }
    companion object {
        fun getInstance(message: Int):TabWrap{
           return TabWrap(message)
        }
    }
}
