/*
 * initView reads a Live from the intent and wires the chat list. loadData then starts the video
 * for that Live, joins its socket room and fills the chat list from the comment request. onResume
 * and onPause drive playback, and onDestroy releases the player and disconnects the shared socket,
 * so loadData's setup is undone in one place.
 */
package logical.thinking.junyucamera.module.community.activity

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dueeeke.videoplayer.player.VideoView
import com.renneza.common.http.errorMainContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.Live
import logical.thinking.junyucamera.push.SingleSocket

/**
 * Plays a live stream ("extra_live"), lists its comments and joins its socket.io room.
 */
class LiveActivity : BaseActivity(R.layout.activity_live) {

    private lateinit var videoView: VideoView<*>
    private val chatAdapter = LiveChatAdapter()
    private var live: Live? = null

    override fun initView() {
        live = intent.getParcelableExtra("extra_live")
        videoView = findViewById(R.id.video_view)
        findViewById<RecyclerView>(R.id.rv_chat).apply {
            layoutManager = LinearLayoutManager(this@LiveActivity)
            adapter = chatAdapter
        }
    }

    override fun loadData() {
        // Without a Live or a live id, nothing loads: there is no playback, no socket and no
        // comments.
        val liveId = live?.liveId ?: return
        videoView.setUrl(live?.liveUrl)
        videoView.start()
        SingleSocket.instance.getSocket(liveId)
        lifecycleScope.launch(errorMainContext) {
            // The request runs on the IO dispatcher, then resumes on the launch context before the
            // adapter is touched.
            val response = withContext(Dispatchers.IO) { HttpService.LIVE.getComment(liveId) }
            if (response.code == 200) {
                // Each comment becomes one line, "nickName: content"; if data or commentList is
                // null, null is passed to setNewData.
                chatAdapter.setNewData(response.data?.commentList?.map { "${it.nickName}: ${it.content}" }?.toMutableList())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        videoView.resume()
    }

    override fun onPause() {
        super.onPause()
        videoView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoView.release()
        SingleSocket.instance.disConnect()
    }
}
