/*
 * A Runnable that removes its hash from the shared limitSet when run.
 */
package logical.thinking.junyucamera.module.camera.fragment

import com.renneza.common.ext.limitSet

class LimitRemover(private val hash: Int) : Runnable {
    override fun run() {
        limitSet.remove(hash)
    }
}
