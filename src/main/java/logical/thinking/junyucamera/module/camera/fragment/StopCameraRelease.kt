package logical.thinking.junyucamera.module.camera.fragment

import android.content.Intent
import logical.thinking.junyucamera.uvc.service.UVCService

/**
 * Releases the camera client once and stops the UVC service. Clearing the field makes a repeat
 * call do nothing.
 */
internal suspend fun USBCameraFragment.releaseCameraClient() {
    if (mCameraClient != null) {
        mCameraClient?.release()
        mCameraClient = null
        context?.stopService(Intent(context, UVCService::class.java))
    }
}
