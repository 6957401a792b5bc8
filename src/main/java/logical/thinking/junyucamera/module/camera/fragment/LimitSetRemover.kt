package logical.thinking.junyucamera.module.camera.fragment

import com.renneza.common.ext.limitSet

/**
 * When run, removes name from the shared limitSet.
 */
class LimitSetRemover(
    private val name: Int

) :
    Runnable {
    override fun run() {
        limitSet.remove(name)
    }
}
