/*
 * Plays a dynamic's video in a single VideoView owned by one activity. initVideoView must run
 * before any other method, because it builds the lateinit view, controller and title view.
 * startPlay routes the video address through ProxyVideoCacheManager, moves the shared view into
 * the given container and starts it. When the player returns to idle, a state listener detaches
 * the view and resets currPosition. onResume, onPause and onDestroy forward lifecycle calls to the
 * player, and releaseVideoView also leaves fullscreen and restores portrait orientation.
 */
package logical.thinking.junyucamera.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.ViewGroup

import com.dueeeke.videocontroller.StandardVideoController
import com.dueeeke.videocontroller.component.CompleteView
import com.dueeeke.videocontroller.component.ErrorView
import com.dueeeke.videocontroller.component.GestureView
import com.dueeeke.videocontroller.component.PrepareView
import com.dueeeke.videocontroller.component.TitleView
import com.dueeeke.videocontroller.component.VodControlView
import com.dueeeke.videoplayer.player.AbstractPlayer
import com.dueeeke.videoplayer.player.VideoView

import logical.thinking.junyucamera.http.entity.DynamicDetail
import logical.thinking.junyucamera.utils.cache.ProxyVideoCacheManager

class VideoHelper(private val activity: Activity) {
    private lateinit var videoView: VideoView<AbstractPlayer>
    private lateinit var controller: StandardVideoController
    private lateinit var titleView: TitleView
    /**
     * -1 means no position is playing, and the idle listener puts it back to -1.
     */
    private var currPosition = -1

    fun onResume() {
        videoView.resume()
    }

    fun onPause() {
        videoView.pause()
    }

    fun onDestroy() {
        videoView.release()
    }

     /**
         * 初始化播放器
         */
    fun initVideoView() {
        videoView = VideoView(activity)
        videoView.setOnStateChangeListener(object : VideoView.SimpleOnStateChangeListener() {
            override fun onPlayStateChanged(playState: Int) {
                // Detaching on idle leaves the view without a parent, so a later startPlay can
                // attach it to a different container.
                if (playState == VideoView.STATE_IDLE) {
                    Utils.removeViewFromParent(videoView)
                    currPosition = -1
                }
            }
        })
        // The controller takes error, completion, title, on-demand playback and gesture
        // components, and the title view is kept so each startPlay can change its text.
        controller = StandardVideoController(activity)
        controller.addControlComponent(ErrorView(controller.context))
        controller.addControlComponent(CompleteView(controller.context))
        titleView = TitleView(controller.context)
        controller.addControlComponent(
            titleView
        )
        controller.addControlComponent(VodControlView(controller.context))
        controller.addControlComponent(GestureView(controller.context))
        videoView.setVideoController(controller)
    }

    fun startPlay(
        prepareView: PrepareView,
        playerContainer: ViewGroup,
        dynamicDetail: DynamicDetail
    ) {
        val proxyUrl =
            ProxyVideoCacheManager.getProxy(activity).getProxyUrl(dynamicDetail.pictureOrVideo)
        videoView.setUrl(proxyUrl)
        titleView.setTitle(dynamicDetail.title)
        // The prepare view passed in is registered with the controller on every call, so each
        // container supplies its own.
        controller.addControlComponent(prepareView, true)
        // A view that still has a parent cannot be added to another one, so it is detached first;
        // index 0 places it beneath the container's other children.
        Utils.removeViewFromParent(videoView)
        playerContainer.addView(videoView, 0)
        videoView.start()
    }

    /**
     * 释放播放器
     */
    fun releaseVideoView() {
        videoView.release()
        // Release comes first, then fullscreen is exited and the orientation is forced back to
        // portrait, so the activity is not left in landscape.
        if (videoView.isFullScreen) {
            videoView.stopFullScreen()
        }
        if (activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
