/*
 * Clears the given identity hash from limitSet, so the reply-count view takes taps again.
 */
package logical.thinking.junyucamera.module.community.activity

import com.renneza.common.ext.limitSet

/**
 * Posted with a 1000 ms delay; removing the key re-enables taps.
 */
class ReplyNumClickRemover(private val identityHash: Int) : Runnable {
    override fun run() {
        limitSet.remove(identityHash)
    }
}
