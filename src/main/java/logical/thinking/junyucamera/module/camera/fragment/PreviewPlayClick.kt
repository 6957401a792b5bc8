/*
 * Toggles preview playback on each click, showing the play icon while paused and hiding it while
 * playing, so the icon matches the state just set.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import android.widget.ImageView
import com.dueeeke.videoplayer.player.VideoView

internal class PreviewPlayClick(
    private val videoView: VideoView<*>,
    private val playIv: ImageView
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (videoView.isPlaying) {
            playIv.visibility = View.VISIBLE

            videoView.pause()
        } else {
            playIv.visibility = View.GONE

            videoView.start()
        }
    }

}
