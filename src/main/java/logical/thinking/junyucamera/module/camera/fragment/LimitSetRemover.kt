package logical.thinking.junyucamera.module.camera.fragment

import com.renneza.common.ext.limitSet

/**
 * When run, removes hash from the shared limitSet.
 */
class LimitSetRemover(
    private val hash: Int

) :
    Runnable {
    override fun run() {
        limitSet.remove(hash)
    }
}
