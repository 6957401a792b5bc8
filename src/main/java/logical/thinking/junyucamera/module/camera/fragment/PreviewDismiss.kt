package logical.thinking.junyucamera.module.camera.fragment

import com.dueeeke.videoplayer.player.VideoView
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.OnDismissListener
import kotlin.jvm.internal.Ref.ObjectRef

internal class PreviewDismiss(private val videoView: ObjectRef<*>) : OnDismissListener {
    override fun onDismiss(dialog: DialogPlus) {
        // Safe casts make this a no-op when element is null or not a VideoView.
        val videoView1: VideoView<*>? = videoView.element as? VideoView<*>
        // Stops only active playback; release() runs either way.
        if (videoView1?.isPlaying == true) {
            (videoView.element as? VideoView<*>)?.stopPlayback()
        }
        (videoView.element as? VideoView<*>)?.release()
    }

}
