/*
 * Wraps one MediaPlayer at a time and renders it into this view's SurfaceTexture. setUrl replaces
 * the player, the texture callbacks attach and detach the Surface, and the other methods pass
 * through to the current player.
 */
package logical.thinking.junyucamera.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

/**
 * 在 TextureView 上循环播放一个视频，准备好后自动开始
 */
class TextureVideoPlayer(context: Context, attrs: AttributeSet?) : TextureView(context, attrs),
    TextureView.SurfaceTextureListener {

    private var player: MediaPlayer? = null

    val isPlaying: Boolean
        get() = player?.isPlaying == true

    init {
        surfaceTextureListener = this
    }

    fun setUrl(url: String) {
        stop()
        player = MediaPlayer().apply {
            setDataSource(url)
            isLooping = true
            // If the texture already exists, it is attached now; otherwise
            // onSurfaceTextureAvailable attaches it later.
            surfaceTexture?.let { setSurface(Surface(it)) }
            // prepareAsync returns at once, and playback starts in the prepared callback.
            setOnPreparedListener { it.start() }
            prepareAsync()
        }
    }

    fun play() {
        player?.start()
    }

    fun pause() {
        player?.pause()
    }

    fun stop() {
        player?.release()
        player = null
    }

    /** 跳到第 second 秒 */
    fun seekTo(second: Int) {
        // Converts seconds to milliseconds: seekTo(5) seeks to 5000 ms.
        player?.seekTo(second * 1000)
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        player?.setSurface(Surface(st))
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        player?.setSurface(null)
        // Returning true lets the view release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
