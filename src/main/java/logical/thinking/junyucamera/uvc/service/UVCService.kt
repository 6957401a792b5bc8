/*
 * onBind returns null, so the service can only be started and stopped, never bound.
 */
package logical.thinking.junyucamera.uvc.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Started once the camera is open, so that the process, and with it the open camera of the
 * CameraClient, stays while recording goes on in the background.
 */
class UVCService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
