package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import android.widget.ImageView
import com.dueeeke.videoplayer.player.VideoView
import kotlin.jvm.internal.Ref.ObjectRef

internal class PreviewPlayClick(
    private val videoView: ObjectRef<*>,
    private val playIv: ImageView
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val videoView1 = videoView.element as VideoView<*>
        // Toggles playback: the play icon shows only while paused and hides while playing.
        if (videoView1.isPlaying) {
            playIv.visibility = View.VISIBLE

            videoView1.pause()
        } else {
            playIv.visibility = View.GONE

            videoView1.start()
        }
    }

}
