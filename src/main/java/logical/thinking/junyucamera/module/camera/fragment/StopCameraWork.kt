/*
 * Stops camera work in two steps, and stopCameraIo on the IO dispatcher finishes before
 * stopCameraMain runs on the main thread.
 */
package logical.thinking.junyucamera.module.camera.fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 停止摄像头工作
 */
internal suspend fun USBCameraFragment.stopCameraWork() {
    withContext(Dispatchers.IO) {
        stopCameraIo()
    }
    withContext(Dispatchers.Main) {
        stopCameraMain()
    }

}
