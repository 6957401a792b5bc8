/*
 * Delayed task that removes HorizontalFlipClick's key from limitSet, re-enabling the flip button.
 */
package logical.thinking.junyucamera.module.camera.fragment

import com.renneza.common.ext.limitSet

class HorizontalFlipClickReset(private val hash: Int) : Runnable {

    override fun run() {
        // Runs 1000 ms after the click and re-enables that target.
        limitSet.remove(hash)
    }
}
