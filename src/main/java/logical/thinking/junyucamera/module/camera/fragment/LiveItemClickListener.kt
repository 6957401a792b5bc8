/*
 * Click handler for the live control inside an open dialog, picking one of three outcomes by
 * device state. It refuses while RtpService.usb is recording and otherwise dismisses that dialog
 * first. An active stream is ended in the fragment's lifecycleScope: finishLive with liveId on the
 * IO dispatcher, then stopStreamAndRecord. Without a stream, a running server listen group leads
 * to a "close" event on the default EventBus; otherwise a DialogPlus picker offers HTTP sharing
 * (fragment.initHttp) or RTMP (fragment.getLiveType), run only once the picker is dismissed.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.app.Dialog
import android.view.Gravity
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.push.MessageWrap
import org.greenrobot.eventbus.EventBus

/**
 * Tapping the live control stops an active stream, asks a running server to close, or offers a
 * choice between HTTP sharing and RTMP.
 */
class LiveItemClickListener(
    private val clickView: View,
    private val fragment: USBCameraFragment,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Debounce keyed on clickView's identity hash in the shared limitSet: further taps within
        // 1000 ms are ignored.
        val identityHashCode = System.identityHashCode(clickView)
        if (limitSet.contains(identityHashCode)) {
            return
        }
        limitSet.add(identityHashCode)
        clickHandler.postDelayed(LimitRemover(identityHashCode), 1000)

        // Recording must be stopped first; the outer dialog stays open in that case.
        if ((RtpService.usb?.isRecording != null) && (RtpService.usb?.isRecording == true)) {
            // A null usb makes both tests false, so the flow continues to the dismiss below.
            toast("请先关闭录制")
            return
        }
        // Done before branching, so the stream, close-event and picker paths all run with the
        // outer dialog closed.
        dialog.dismiss()

        // finishLive runs on IO; streaming and recording are stopped even when that call throws.
        if (RtpService.usb?.isStreaming == true) {
            // Same steps as USBCameraFragment.stopLive; stopStreamAndRecord waits until finishLive
            // returns or throws.
            fragment.lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        HttpService.LIVE.finishLive(fragment.liveId)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                RtpService.stopStreamAndRecord()
            }

        } else {
            // A listen group that is still running means a server is live, so a "close" event is
            // posted instead of the picker.
            if (fragment.server != null && fragment.server?.listenGrp != null && !fragment.server?.listenGrp!!.isTerminated) {
                // Returns right after posting, so neither the picker nor any start call happens on
                // this path.
                EventBus.getDefault().post(MessageWrap.getInstance("close"))
                return
            }

            // The choice is acted on in the dismiss listener, after the picker closes; closing it
            // without a choice starts nothing.
            var isHttp = false
            // Locals captured by the dismiss listener and the option listeners; every tap of the
            // live control gets a fresh pair.
            var isRtmp = false

            // This local shadows the constructor's dialog, so the dismiss calls below close the
            // picker, not the outer dialog.
            val dialog = DialogPlus.newDialog(fragment.context)
                .setGravity(Gravity.CENTER)
                .setPadding(8, 8, 8, 8)
                .setOnDismissListener {
                    // Each flag is reset after use, so a second dismissal of the same picker
                    // starts nothing.
                    if (isHttp) {
                        fragment.initHttp()
                        isHttp = false
                    }
                    if (isRtmp) {
                        fragment.getLiveType()
                        isRtmp = false
                    }
                }
                .setContentHolder(ViewHolder(R.layout.dialog_live))
                .create()

            dialog.show()

            dialog?.run {
                val shareTv = findViewById(R.id.tv_share)
                // Same 1000 ms debounce, keyed per option view.
                shareTv.setOnClickListener {
                    val shareHash = System.identityHashCode(shareTv)
                    if (limitSet.contains(shareHash)) {
                        return@setOnClickListener
                    }
                    limitSet.add(shareHash)
                    // Each option has its own key, so a tap on one does not block the other.
                    clickHandler.postDelayed(LimitRemover(shareHash), 1000)

                    // Set before dismiss so the dismiss listener sees it; the RTMP option below
                    // works the same way with isRtmp.
                    isHttp = true
                    dialog.dismiss()
                }
                val rtmpTv = findViewById(R.id.rtmpTv)
                rtmpTv.setOnClickListener {
                    val rtmpHash = System.identityHashCode(rtmpTv)
                    if (limitSet.contains(rtmpHash)) {
                        return@setOnClickListener
                    }
                    limitSet.add(rtmpHash)
                    clickHandler.postDelayed(LimitRemover(rtmpHash), 1000)

                    isRtmp = true
                    dialog.dismiss()
                }
            }

        }
    }
}
