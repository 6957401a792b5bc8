/*
 * Delayed task posted by SettingMenuClick that ends its 1000 ms debounce for one target.
 */
package logical.thinking.junyucamera.module.camera.fragment

import com.renneza.common.ext.limitSet

class SettingMenuClickReset(private val hash: Int) : Runnable {

    override fun run() {
        // Frees the target's key so its next click is accepted again.
        limitSet.remove(hash)
    }
}
