/*
 * Robolectric tests of the post detail screen, opened either from a feed row or launched directly
 * with a post in the dynamic_detail extra. A post is seeded by one user, a second Backend.login
 * switches to a viewer, and each action is checked both on screen and on the server. The actions
 * cover view recording in Backend.lines, the like, the follow, the share chooser, a comment, a
 * reply and the replies dialog. The count in tv_comments covers top-level comments and replies
 * together, so it moves 1, 2, 3 as the test adds a comment and two replies.
 */
package logical.thinking.junyucamera.community

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cc.shinichi.library.ImagePreviewActivity
import kotlinx.coroutines.runBlocking
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.lastToast
import logical.thinking.junyucamera.module.community.activity.DynamicDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DynamicDetailTest {
    @Before
    fun setUp() = startBackend()

    @After
    fun tearDown() = closeScreens()

    /**
     * Page 1 of the top-level comments for post id, ten per page, read straight from the server;
     * replies come nested in each comment's children.
     */
    private fun comments(id: Int?) = runBlocking { HttpService.COMMUNITY.listPage(id, 1, 10) }.data!!

    /** M3: opened from the feed, the detail shows the post and its pictures; like, follow, share, comment, reply and the replies dialog work against the server. */
    @Test
    fun detailJobs() {
        Backend.login()
        val content = "detail " + System.nanoTime()
        apiPost(content, files = listOf(picture(), picture()))
        // This login is the viewer. Its value's last four characters make up the default nickname
        // that replies are shown under; for a value ending in 4321 the nick is 用户4321.
        val viewer = Backend.login()
        val nick = "用户" + viewer.takeLast(4)
        val (main, community) = openCommunity()
        val rv = community.feed(0).list(R.id.rv_content)
        settle { rv.row(content) != null }
        rv.row(content)!!.performClick()
        val d = next(main.get(), DynamicDetailActivity::class.java).get()
        val id = serverPost(content).id
        // Waits until both the content is shown and the backend has logged the viewer's visit to
        // this post's id.
        settle { d.text(R.id.tv_content) == content && Backend.lines.contains("view of post $id by $viewer") }
        val grid = d.findViewById<ViewGroup>(R.id.rv_images)
        // Two pictures were uploaded, so the grid has two cells; tapping the second must start the
        // image preview activity.
        assertEquals(2, grid.childCount)
        grid.getChildAt(1).performClick()
        assertEquals(ImagePreviewActivity::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)

        d.findViewById<View>(R.id.ll_likes_container).performClick()
        settle { d.text(R.id.tv_likes) == "1" }
        assertTrue(d.findViewById<View>(R.id.iv_likes).isSelected)
        assertEquals(1, serverPost(content).isLike)
        d.findViewById<View>(R.id.tv_following_state).performClick()
        settle { d.text(R.id.tv_following_state) == "已关注" }
        assertEquals(1, serverPost(content).isFollow)
        d.findViewById<View>(R.id.iv_share_container).performClick()
        settle { shadowOf(d).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The shared text must end with =id, the id the server gave the post.
        assertTrue(shadowOf(d).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("=$id"))

        val input = d.findViewById<EditText>(R.id.et_comment_input)
        val list = d.findViewById<RecyclerView>(R.id.rv_comment)
        input.setText("nice")
        d.findViewById<View>(R.id.tv_send).performClick()
        // After the first comment the count reads 1 and the list holds exactly one row.
        settle { d.text(R.id.tv_comments) == "1" && list.childCount == 1 }
        assertEquals("nice", list.getChildAt(0).text(R.id.tv_comment_content))
        // Tapping a comment's text turns the input into a reply to that comment's author, shown in
        // the hint as 回复 followed by the nick.
        list.getChildAt(0).findViewById<View>(R.id.tv_comment_content).performClick()
        assertEquals("回复$nick", input.hint.toString())
        input.setText("thanks")
        settle(1000)
        d.findViewById<View>(R.id.tv_send).performClick()
        // The reply goes into the comment's own rv_reply list, not as a second top-level row,
        // while the total becomes 2.
        settle { d.text(R.id.tv_comments) == "2" && list.getChildAt(0).findViewById<RecyclerView>(R.id.rv_reply).childCount == 1 }

        list.getChildAt(0).findViewById<View>(R.id.tv_more_reply).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val replies = dialog.findViewById<RecyclerView>(R.id.rv_reply)
        settle { replies.childCount == 1 }
        // Replies in the dialog are shown as nick, colon and text.
        assertEquals("$nick: thanks", replies.getChildAt(0).text(R.id.tv_reply))
        dialog.findViewById<EditText>(R.id.et_reply).setText("again")
        dialog.findViewById<View>(R.id.tv_send).performClick()
        // Sending from the dialog adds a reply to the same comment: the dialog list grows to 2 and
        // the screen's total to 3.
        settle { replies.childCount == 2 && d.text(R.id.tv_comments) == "3" }
        assertEquals("2条回复", dialog.findViewById<TextView>(R.id.total_comment_tv).text.toString())
        // single() checks the server still has one top-level comment, which holds both replies in
        // the order they were sent.
        assertEquals(listOf("thanks", "again"), comments(id).single().children!!.map { it.content })
    }

    /** A post without pictures is shared, from the feed and from its detail screen. */
    @Test
    fun textOnlyPostShared() {
        Backend.login()
        val content = "words " + System.nanoTime()
        apiPost(content)
        val (main, community) = openCommunity()
        val rv = community.feed(0).list(R.id.rv_content)
        settle { rv.row(content) != null }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        rv.row(content)!!.findViewById<View>(R.id.ivshare).performClick()
        settle { app.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // Takes the feed's chooser off the queue, so the next peek can only see the one started
        // from the detail screen.
        app.nextStartedActivity
        rv.row(content)!!.performClick()
        val d = next(main.get(), DynamicDetailActivity::class.java).get()
        settle { d.text(R.id.tv_content) == content }
        d.findViewById<View>(R.id.iv_share_container).performClick()
        settle { app.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
    }

    /** A blank comment is refused with the screen's message and nothing is sent. */
    @Test
    fun emptyCommentRefused() {
        Backend.login()
        val content = "quiet " + System.nanoTime()
        apiPost(content)
        val post = serverPost(content)
        // Launched directly with the server record in the extra, without going through the feed.
        val d = launch(DynamicDetailActivity::class.java, Intent().putExtra("dynamic_detail", post)).get()
        settle { d.text(R.id.tv_content) == content }
        d.findViewById<EditText>(R.id.et_comment_input).setText("  ")
        d.findViewById<View>(R.id.tv_send).performClick()
        // Two spaces count as blank, and the message appears straight after the tap.
        assertEquals("输入不可为空", lastToast())
        // Half a second of looper time gives any request the tap might have started time to reach
        // the server before the check that no comment is stored.
        settle(500)
        assertEquals(0, comments(post.id).size)
    }
}
