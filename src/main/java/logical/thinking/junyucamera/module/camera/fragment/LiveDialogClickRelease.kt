/*
 * Runnable that takes a view's identity hash out of limitSet; it holds no other state.
 */
package logical.thinking.junyucamera.module.camera.fragment

import com.renneza.common.ext.limitSet

/**
 * Removes the click key, so that view accepts clicks again.
 */
internal class LiveDialogClickRelease(private val identityHashCode: Int) : Runnable {
    override fun run() {
        limitSet.remove(identityHashCode)
    }

}
