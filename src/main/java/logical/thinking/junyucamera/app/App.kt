/*
 * Runs once at process start: hands the application to the shared common library, then sets the
 * global video player configuration so players are built by the ExoPlayer-backed factory.
 */
package logical.thinking.junyucamera.app

import android.app.Application

import com.dueeeke.videoplayer.exo.ExoMediaPlayerFactory
import com.dueeeke.videoplayer.player.VideoViewConfig
import com.dueeeke.videoplayer.player.VideoViewManager
import com.renneza.common.app.BaseApp

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        BaseApp.init(this)
        VideoViewManager.setConfig(
            VideoViewConfig.newBuilder()
                .setPlayerFactory(ExoMediaPlayerFactory.create())
                .build()
        )
    }
}
