/*
 * One Robolectric test of the live tab. A user is approved as a host through a backend command,
 * opens a live and comments on it, and the community screen is then opened twice so the
 * is_need_live flag adds the tab. The LivePageFragment must list the host's live under the host's
 * default nickname, and keep one copy of it when two type labels are tapped in quick turn. Tapping
 * the live opens LiveActivity, which must show the earlier comment and connect the SingleSocket.
 */
package logical.thinking.junyucamera.community

import androidx.recyclerview.widget.RecyclerView
import com.github.nkzawa.socketio.client.Socket
import com.google.android.material.tabs.TabLayout
import com.renneza.common.utils.SPUtils
import kotlinx.coroutines.runBlocking
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.module.community.activity.LiveActivity
import logical.thinking.junyucamera.module.community.fragment.LivePageAdapter
import logical.thinking.junyucamera.module.community.fragment.LivePageFragment
import logical.thinking.junyucamera.push.SingleSocket
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTabTest {
    @Before
    fun setUp() = startBackend()

    @After
    fun tearDown() = closeScreens()

    /** M5: the live tab lists the live types and a live a host opened; LiveActivity shows its comments and joins its room. */
    @Test
    fun liveTabListsAndOpensLive() {
        val host = Backend.login()
        Backend.command("approve $host")
        // Waits for the backend's log line of the host's status change before the live is opened.
        settle { Backend.lines.contains("$host live status 2") }
        val live = runBlocking { HttpService.LIVE.openLive("1") }.data!!
        // The comment is sent before the screen exists, so the chat must show it when LiveActivity
        // opens.
        runBlocking { HttpService.LIVE.comment("hello", live.liveId!!) }
        openCommunity()
        settle { SPUtils.getSharedPref().getBoolean("is_need_live", false) }
        closeScreens()
        val (main, community) = openCommunity()
        // Index 2 is 直播 once the flag has been set.
        community.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        val page = community.childFragmentManager.fragments.first { it is LivePageFragment }
        val nick = "用户" + host.takeLast(4)
        val lives = page.list(R.id.rv_live)
        settle { lives.rows().any { it.text(R.id.tv_live_name) == nick } }
        // The first type label shown is the first one the server returns, 户外.
        assertEquals("户外", page.list(R.id.rv_label).rows().first().text(R.id.tv_label))
        // Two types tapped in quick turn: the last one's list is shown, once.
        page.list(R.id.rv_label).apply { getChildAt(1).performClick(); getChildAt(0).performClick() }
        settleNetwork()
        // Counts the adapter's data rather than the visible rows, so a second copy added by the
        // earlier tap's answer would be caught.
        assertEquals(1, (lives.adapter as LivePageAdapter).data.count { it.nickName == nick })
        lives.rows().first { it.text(R.id.tv_live_name) == nick }.performClick()
        val chat = next(main.get(), LiveActivity::class.java).get().findViewById<RecyclerView>(R.id.rv_chat)
        // mSocket is private, so reflection reads it from SingleSocket.instance; the cast allows
        // null while no socket exists yet.
        val socket = SingleSocket::class.java.getDeclaredField("mSocket").apply { isAccessible = true }
        settle { chat.childCount == 1 && (socket.get(SingleSocket.instance) as Socket?)?.connected() == true }
        assertEquals("$nick: hello", chat.getChildAt(0).text(R.id.content_tv))
    }
}
