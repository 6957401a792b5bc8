/*
 * Suspending helper on the fragment that ends a live session: finishLive with liveId on the IO
 * dispatcher, then stopStreamAndRecord back on the caller's context.
 */
package logical.thinking.junyucamera.module.camera.fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.http.HttpService

internal suspend fun USBCameraFragment.stopLive() {
    try {
        withContext(Dispatchers.IO) {
            HttpService.LIVE.finishLive(liveId)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }


    // Runs even when finishLive fails, because that exception is caught above.
    RtpService.stopStreamAndRecord()
}
