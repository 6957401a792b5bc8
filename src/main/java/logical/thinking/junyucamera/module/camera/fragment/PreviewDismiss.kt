package logical.thinking.junyucamera.module.camera.fragment

import com.dueeeke.videoplayer.player.VideoView
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.OnDismissListener

internal class PreviewDismiss(private val videoView: VideoView<*>?) : OnDismissListener {
    override fun onDismiss(dialog: DialogPlus) {
        // A null videoView makes this a no-op.
        // Stops only active playback; release() runs either way.
        if (videoView?.isPlaying == true) {
            videoView.stopPlayback()
        }
        videoView?.release()
    }

}
