/*
 * Turns string commands from MessageWrap events into camera, streaming, toolbar, recording and
 * setting changes. The whole handler runs on the main dispatcher. Messages it does not recognise
 * are ignored.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import android.widget.LinearLayout
import com.renneza.common.ext.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.push.MessageWrap

suspend fun USBCameraFragment.handleMessageEvent(messageEvent: MessageWrap) {
        withContext(Dispatchers.Main) {
            // Push starts only if the USB camera is open and a preview is running; otherwise a
            // toast explains why and the handler returns.
            if (messageEvent.message == "start") {
                if (!isUsbOpen) {
                    toast("请连接摄像头")
                    return@withContext
                }
                if (!(RtpService.isPreview())) {
                    toast("设备连接异常,请重试")
                    return@withContext
                }
                RtpService.startPush("flv")
            } else if (messageEvent.message == "close") {
                // Stops the stream and the HTTP server, then dismisses the QR code dialog shown by
                // startHttp.
                RtpService.stopStream()
                server.stop()
                codeDialog?.dismiss()
            } else if (messageEvent.message == "hide") {
                // view!! throws if the fragment's view does not exist when this message arrives.
                view!!.findViewById<LinearLayout>(R.id.toolbar).visibility = View.GONE
            } else if (messageEvent.message == "show") {
                view!!.findViewById<LinearLayout>(R.id.toolbar).visibility =
                    View.VISIBLE
            } else if (messageEvent.message == "16:9" || messageEvent.message == "4:3" || messageEvent.message == "1:1" || messageEvent.message == "mute:false" || messageEvent.message == "mute:true") {
                // these messages need no handling here
            } else if (messageEvent.message == "4g:true") {
                // Turning 4G on also passes the current record path to the file observer.
                mFileObserver?.is4g(true)
                mFileObserver?.setRecordPath(RtpService.recordPath)

            } else if (messageEvent.message == "4g:false") {
                mFileObserver?.is4g(false)
            } else if (messageEvent.message == "stopRecord") {
                stopRecord()

            } else if (messageEvent.message == "route:true") {
                // If userSetting is null, the route flag is left unchanged.
                userSetting?.is_route = true
            } else if (messageEvent.message == "route:false") {
                userSetting?.is_route = false

            } else if (messageEvent.message == "recordPath") {
                // A null or blank record path is not passed on, so the observer keeps its previous
                // path.
                if(!RtpService.recordPath.isNullOrBlank()) {
                    mFileObserver?.setRecordPath(RtpService.recordPath)
                }
            }


        }
}
