/*
 * Robolectric tests that drive the community screen inside MainActivity against the running test
 * backend, comparing what the feed shows with what the server records. Each test starts the
 * backend in setUp and logs one or more users in with Backend.login. It seeds posts through
 * apiPost, opens the screen with openCommunity, and waits with settle or settleNetwork before it
 * asserts. tearDown closes every screen that launch opened, so EventBus subscribers from one test
 * cannot receive events posted in the next. Rows are matched by their exact post text, so seeded
 * posts carry distinct content, often made unique with System.nanoTime.
 */
package logical.thinking.junyucamera.community

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.google.android.material.tabs.TabLayout
import com.renneza.common.utils.SPUtils
import kotlinx.coroutines.runBlocking
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.lastToast
import logical.thinking.junyucamera.module.community.activity.DynamicPublishActivity
import logical.thinking.junyucamera.module.community.fragment.TabContentAdapter
import logical.thinking.junyucamera.push.FollowWrap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommunityFeedTest {
    @Before
    fun setUp() = startBackend()

    @After
    fun tearDown() = closeScreens()

    /**
     * Reads every tab's label in order. getTabAt returns a tab for each index below tabCount, so
     * the !! cannot fail.
     */
    private fun titles(tabs: TabLayout) = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }

    /** M1: the tabs, with the live tab once the server has said so, and the categories from the server; a tab reloads its feed when chosen. */
    @Test
    fun tabsAndCategoriesFromServer() {
        Backend.login()
        // On this first open no is_need_live flag is stored yet, so only three tabs exist; the
        // label list of feed type 0 is filled from the server's categories.
        val (_, community) = openCommunity()
        assertEquals(listOf("热门", "关注", "我的分享"), titles(community.requireView().findViewById(R.id.tab_layout)))
        val labels = community.feed(0).list(R.id.rv_label)
        settle { labels.rows().size == 4 }
        assertEquals(listOf("摄影", "生活", "旅行", "科技"), labels.rows().map { it.text(R.id.tv_label) })
        // The server's answer sets the live flag in shared preferences, but the tabs already built
        // stay as they are; the screen is closed and opened again to see the extra tab.
        settle { SPUtils.getSharedPref().getBoolean("is_need_live", false) }
        closeScreens()
        val again = openCommunity().second
        val tabs = again.requireView().findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("热门", "关注", "直播", "我的分享"), titles(tabs))
        // With 直播 at index 2, 我的分享 moves to index 3, while its DynamicFragment keeps type 2, as
        // feed(2) below relies on.
        tabs.getTabAt(3)!!.select()
        settleNetwork()
        // The nanosecond suffix keeps this text distinct from any post made earlier, so row()
        // finds only this one.
        val content = "mine " + System.nanoTime()
        apiPost(content)
        // The post was made after the tab loaded; it can only appear if choosing the tab again
        // fetches the feed anew.
        tabs.getTabAt(1)!!.select()
        tabs.getTabAt(3)!!.select()
        settle { again.feed(2).list(R.id.rv_content).row(content) != null }
    }

    /** M2: a post published through the publish screen is in the feed; another user likes, follows and shares it there. */
    @Test
    fun publishedPostInFeedLikeFollowShare() {
        Backend.login()
        val (main, community) = openCommunity()
        community.requireView().findViewById<View>(R.id.iv_btn_publish).performClick()
        val content = "feed " + System.nanoTime()
        next(main.get(), DynamicPublishActivity::class.java).get().apply { pickPictures(listOf(picture())) }.publish(content)
        assertEquals("发布成功", lastToast())

        // The second login makes the app act as another user, so the like, follow and share below
        // come from someone other than the author; pause and resume bring the feed up again under
        // that user.
        Backend.login()
        main.pause().resume()
        val rv = community.feed(0).list(R.id.rv_content)
        settle { rv.row(content) != null }
        // A fresh viewer has not followed the author yet, so the button starts at +关注 and turns to
        // 已关注 after the tap.
        assertEquals("+关注", rv.row(content)!!.text(R.id.tv_follow))
        rv.row(content)!!.findViewById<View>(R.id.ll_good).performClick()
        settle { rv.row(content)?.text(R.id.tv_good_num) == "1" }
        assertTrue(rv.row(content)!!.findViewById<View>(R.id.iv_good).isSelected)
        // serverPost reads the record as the logged-in user, so isLike 1 shows the tap reached the
        // server and did not just change the row.
        assertEquals(1, serverPost(content).isLike)

        rv.row(content)!!.findViewById<View>(R.id.tv_follow).performClick()
        settle { rv.row(content)?.text(R.id.tv_follow) == "已关注" }
        assertEquals(1, serverPost(content).isFollow)

        rv.row(content)!!.findViewById<View>(R.id.ivshare).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        settle { app.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the real send intent in EXTRA_INTENT; its EXTRA_TEXT must end with a
        // dynamicId query holding the server's id for the post.
        val text = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.endsWith("front/dynamic/findById?dynamicId=${serverPost(content).id}"))
    }

    /** Load more at the end of a category's list; a short page ends paging. */
    @Test
    fun loadMoreUntilShortPage() {
        Backend.login()
        // Eleven posts of type 3 under one user. The first page must show ten, starting with the
        // newest, more 10. With total 11, load more brings 1 more, a page shorter than ten, so
        // paging ends at 11.
        repeat(11) { apiPost("more $it", 3) }
        // Page 1 with size 100 of type 3 counts every such post the server holds, including any
        // left by earlier tests, which is why the final size is minOf(total, 20).
        val total = runBlocking { HttpService.COMMUNITY.list(0, 0, 1, 100, 3, null) }.data!!.size
        val feed = openCommunity().second.feed(0)
        val labels = feed.list(R.id.rv_label)
        settle { labels.childCount == 4 }
        settleNetwork()
        // Tapping the third label loads its category; the wait below on more 10 shows it is the
        // one the type-3 posts belong to.
        labels.getChildAt(2).performClick()
        val rv = feed.list(R.id.rv_content)
        val adapter = rv.adapter as TabContentAdapter
        settle { adapter.data.size == 10 && adapter.data[0].content == "more 10" }
        // Scrolling to the last item is what makes the adapter's load-more module ask for the next
        // page.
        rv.scrollToPosition(adapter.itemCount - 1)
        settle { adapter.data.size == minOf(total, 20) }
        assertEquals(LoadMoreStatus.End, adapter.loadMoreModule.loadMoreStatus)
    }

    /** Picking a followed user (the following list posts FollowWrap) filters the following feed to that user's posts. */
    @Test
    fun followedUserFilter() {
        Backend.login()
        apiPost("by a")
        Backend.login()
        apiPost("by c")
        val authors = listOf("by a", "by c").map { serverPost(it).userId!! }
        // The third login is the follower, who follows both authors through the service before
        // opening the screen; its follow feed should then list both posts.
        Backend.login()
        runBlocking { authors.forEach { HttpService.USER_SERVICE.doFollow("$it") } }
        val community = openCommunity().second
        community.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val rv = community.feed(1).list(R.id.rv_content)
        settle { rv.row("by a") != null && rv.row("by c") != null }
        settleNetwork()
        // FollowWrap carries the chosen author's id; the follow feed is reloaded with only that
        // author's posts.
        EventBus.getDefault().post(FollowWrap.getInstance(authors[0]))
        settle { rv.row("by c") == null }
        assertNotNull(rv.row("by a"))
        // From another tab the event also chooses the follow tab, whose reload goes out with the filtered one: one list is shown.
        val tabs = community.requireView().findViewById<TabLayout>(R.id.tab_layout)
        tabs.getTabAt(0)!!.select()
        settleNetwork()
        EventBus.getDefault().post(FollowWrap.getInstance(authors[0]))
        settleNetwork()
        // Posts are told apart by their content here, so any repeated entry means two answers were
        // both added to the adapter.
        val shown = (rv.adapter as TabContentAdapter).data.map { it.content }
        assertEquals(shown.distinct(), shown)
    }

    /** With no categories from the server the feed is loaded without one. */
    @Test
    fun noCategories() {
        Backend.login()
        val content = "plain " + System.nanoTime()
        apiPost(content, 3)
        val community = openCommunity().second
        settle { community.feed(0).list(R.id.rv_label).childCount == 4 }
        settleNetwork()
        // Setting the categories to an empty list makes the feed load with no category at all; the
        // type-3 post must still show.
        community.dynamicCategoryList.value = emptyList()
        settle { community.feed(0).list(R.id.rv_content).row(content) != null }
    }
}
