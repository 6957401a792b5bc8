/*
 * Runnable holding a single key; running it deletes that key from the shared limitSet.
 */
package logical.thinking.junyucamera.module.community.activity

import com.renneza.common.ext.limitSet

/**
 * Removes one tap-guard key from limitSet, so that view can be clicked again.
 */
class DynamicDetailClickRemover(
    private val limitKey: Int
) : Runnable {
    override fun run() {
        limitSet.remove(limitKey)
    }
}
