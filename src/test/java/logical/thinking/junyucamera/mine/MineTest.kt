/*
 * Robolectric tests of the mine tab and the screens it opens, with the test server started before
 * each test. A test logs a user in on the server, opens the launcher on the mine tab, taps an
 * entry and follows the started screen with next. It then checks what the screen shows and what
 * the server stored. Stored data is read back through the app's own HTTP services or from the
 * server's printed lines. Anything that depends on a server reply is awaited with waitUntil rather
 * than asserted at once.
 */
package logical.thinking.junyucamera.mine

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cc.shinichi.library.ImagePreview
import cc.shinichi.library.ImagePreviewActivity
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.renneza.common.utils.SPUtils
import com.renneza.common.view.ProgressButton
import java.net.URL
import kotlinx.coroutines.runBlocking
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.module.camera.activity.SettingActivity
import logical.thinking.junyucamera.module.mine.activity.AboutUsActivity
import logical.thinking.junyucamera.module.mine.activity.CompleteInfoActivity
import logical.thinking.junyucamera.module.mine.activity.FeedbackActivity
import logical.thinking.junyucamera.module.mine.activity.FollowingActivity
import logical.thinking.junyucamera.module.mine.activity.LoginActivity
import logical.thinking.junyucamera.module.mine.activity.NotifyActivity
import logical.thinking.junyucamera.module.mine.activity.NotifyDetailActivity
import logical.thinking.junyucamera.module.mine.adapter.FollowingAdapter
import logical.thinking.junyucamera.module.mine.adapter.NotifyAdapter
import logical.thinking.junyucamera.waitUntil
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MineTest {
    @Before
    fun before() { Backend.start() }

    /**
     * Scrolls first because a RecyclerView binds only rows near the viewport; for an off-screen
     * row findViewHolderForAdapterPosition gives null and the !! throws.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The user scrolls the list to its end, once it has settled. */
    private fun RecyclerView.scrollToEnd() {
        // Idles before scrolling so the first page is laid out; bringing the last row into view is
        // what the two list tests then wait on for their load-more.
        idle()
        scrollToPosition(adapter!!.itemCount - 1)
    }

    /**
     * Each console command has the form "notice <phone> <title> | <content>", so notice 3 gets
     * title 通知3 and content 内容3.
     */
    private fun notices(phone: String, n: Int) {
        (1..n).forEach { Backend.command("notice $phone 通知$it | 内容$it") }
        // Waits until all n notices are confirmed, so they exist before any screen asks for them;
        // the count assumes this phone got no earlier notices in the test.
        waitUntil { Backend.lines.count { it.endsWith(" sent to $phone") } == n }
    }

    @Test
    fun mineHomeShowsUserAndUnreadOpensEntriesAndLogsOut() {
        // Backend.login gives the phone of a newly registered user, whose default nickname is 用户
        // followed by the phone's last four digits.
        val phone = Backend.login()
        notices(phone, 2)
        val main = main().get()
        val v = main.root
        // The name and the unread badge both come from server replies, so the test waits for them;
        // 2 matches the two notices sent above.
        waitUntil { v.text(R.id.name_tv) == "用户" + phone.takeLast(4) && v.text(R.id.tv_red) == "2" }
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.tv_red).visibility)
        // Each entry is tapped in turn and checked by the screen it starts; since
        // nextStartedActivity consumes that intent, each check sees only its own tap's screen.
        mapOf(
            R.id.ll_user_info to CompleteInfoActivity::class.java, R.id.ll_my_follow to FollowingActivity::class.java,
            R.id.ll_notify to NotifyActivity::class.java, R.id.ll_about_us to AboutUsActivity::class.java,
            R.id.ll_feedback to FeedbackActivity::class.java, R.id.ll_settings to SettingActivity::class.java
        ).forEach { (id, screen) ->
            v.tap(id)
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component?.className)
        }
        // Logout comes last because it finishes the main screen that the other taps run on.
        v.tap(R.id.tv_logout)
        assertEquals("", SPUtils.getString("token"))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun profileChangeSavedOnServerAndShownOnMineTab() {
        val phone = Backend.login()
        val home = main()
        home.get().root.tap(R.id.ll_user_info)
        val screen = next(home.get(), CompleteInfoActivity::class.java).get()
        val v = screen.root
        // The alias field is filled from the server's user record, so it starts as the default
        // nickname.
        waitUntil { v.text(R.id.et_alias) == "用户" + phone.takeLast(4) }
        // A single space is refused like an empty alias, showing that whitespace alone does not
        // count as a nickname.
        v.type(R.id.et_alias, " ")
        assertEquals("请输入昵称", toastOf { v.tap(R.id.pb) })
        v.type(R.id.et_alias, "小明")
        v.tap(R.id.rb_sex_male)
        // With a name and sex set, the next missing field reported is the birth date.
        assertEquals("请选择出生日期", toastOf { v.tap(R.id.pb) })
        v.tap(R.id.ll_birthday_container)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePicker months count from 0, so month 4 is May and the field shows 1990-05-06.
            updateDate(1990, 4, 6)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals("1990-05-06", v.text(R.id.tv_birthday))
        // a picture that can't be sent: no crash, nothing saved, the screen stays
        val (good, gone) = pictures(2, "avatar")
        // The second file is deleted after being written, so its URI points at nothing when the
        // app reads it for upload.
        gone.delete()
        v.tap(R.id.ll_avatar_container)
        pick(screen, listOf(gone))
        v.tap(R.id.pb)
        // The button leaves its loading state when the attempt ends, and only then can the result
        // be checked.
        waitUntil { !screen.findViewById<ProgressButton>(R.id.pb).isLoading }
        assertFalse(screen.isFinishing)
        // The server's userImg is still its empty default, so nothing was saved.
        assertEquals("", runBlocking { HttpService.USER_SERVICE.getUser() }.data!!.userImg)
        v.tap(R.id.ll_avatar_container)
        pick(screen, listOf(good))
        v.tap(R.id.pb)
        // A successful save finishes the screen, so once the wait ends the server holds the new
        // profile.
        waitUntil { screen.isFinishing }
        val user = runBlocking { HttpService.USER_SERVICE.getUser() }.data!!
        // The male choice is stored as gender 0.
        assertEquals(listOf("小明", 0, "1990-05-06"), listOf(user.nickName, user.gender, user.dateOfBirth))
        // The avatar URL points into the server's files path, so reading it back must give exactly
        // the uploaded bytes.
        assertArrayEquals(good.readBytes(), URL(user.userImg).readBytes())
        // Coming back to the main screen reloads the mine tab, which then shows the new nickname.
        home.comeBack()
        waitUntil { home.get().root.text(R.id.name_tv) == "小明" }
    }

    @Test
    fun feedbackWithPicturesStored() {
        val phone = Backend.login()
        val main = main().get()
        main.root.tap(R.id.ll_feedback)
        val screen = next(main, FeedbackActivity::class.java).get()
        val v = screen.root
        val rv = screen.findViewById<RecyclerView>(R.id.rv)
        // Three pictures are picked at once, the screen's limit, so a further add is refused with
        // a toast.
        val files = pictures(3, "fb")
        v.tap(R.id.ll_add_button)
        pick(screen, files)
        assertEquals(3, rv.adapter!!.itemCount)
        assertEquals("最多上传3张图片", toastOf { v.tap(R.id.ll_add_button) })
        // Tapping the third picture opens the preview; its starting index is read by reflection
        // from the ImagePreview singleton and must be 2.
        rv.row(2).findViewById<View>(R.id.iv).performClick()
        assertEquals(ImagePreviewActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertEquals(2, ImagePreview::class.java.getDeclaredField("index").apply { isAccessible = true }.get(ImagePreview.getInstance()))
        // Deleting the first picture leaves fb2 and fb3, the two the server must receive.
        rv.row(0).findViewById<View>(R.id.iv_delete).performClick()
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("内容不能为空", toastOf { v.tap(R.id.fl_my_toolbar_right_icon_container) })
        v.type(R.id.et_content, "画面偶尔卡顿")
        // The counter counts characters: 画面偶尔卡顿 is six, out of 300.
        assertEquals("6/300", v.text(R.id.tv_content_count))
        assertEquals("提交成功", toastOf { v.tap(R.id.fl_my_toolbar_right_icon_container) })
        assertTrue(screen.isFinishing)
        waitUntil { Backend.lines.any { it.startsWith("feedback from $phone: 画面偶尔卡顿 ") } }
        // The server prints "feedback from <phone>: <content> <images>", so the image URLs are the
        // comma-joined text after the last space.
        val urls = Backend.lines.last { it.startsWith("feedback from $phone: ") }.substringAfterLast(' ').split(",")
        // Comparing file contents checks that fb2 and fb3 were uploaded and that their order was
        // kept.
        assertEquals(files.drop(1).map { it.readText() }, urls.map { URL(it).readText() })
    }

    /** The phone turns while the permission is asked, and again while the picker is open. */
    @Test
    fun feedbackPicturesPickedAcrossRotations() {
        Backend.login()
        val main = main().get()
        main.root.tap(R.id.ll_feedback)
        val screen = next(main, FeedbackActivity::class.java)
        screen.get().root.tap(R.id.ll_add_button)
        // Without the storage permission, choosing the album asks for it; the request is captured
        // so its answer can go to the rebuilt screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.common_dialog_album).performClick()
        val asked = shadowOf(screen.get()).lastRequestedPermission
        // The screen is rebuilt before the answer arrives, so the denial below reaches an instance
        // that did not make the request.
        screen.recreate()
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(1) { PERMISSION_DENIED })
        // After the denial, the permission is granted on the system side and the add is tried
        // again, now reaching the picker.
        shadowOf(main.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        screen.get().root.tap(R.id.ll_add_button)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.common_dialog_album).performClick()
        // The picker request is captured before the second rotation, and its result is delivered
        // to the recreated screen.
        val request = shadowOf(screen.get()).nextStartedActivityForResult
        screen.recreate()
        val files = pictures(2, "turn")
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { addItem(ClipData.Item(Uri.fromFile(files[1]))) }
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        idle()
        assertEquals(2, screen.get().findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount)
    }

    @Test
    fun followingListLoadsMore() {
        // Eleven users each publish a post whose content is their own phone, so each post can be
        // matched to its author.
        val others = (1..11).map {
            Backend.login().also { runBlocking { HttpService.COMMUNITY.publishDynamic(hashMapOf("content" to it.toRequestBody()), arrayListOf()) } }
        }
        // This last login is the follower; the service calls below and the screens opened
        // afterwards act as this user.
        Backend.login()
        runBlocking {
            // A page size of 1000 fetches every post in one call; only the eleven posts above are
            // kept, and each author is followed once.
            HttpService.COMMUNITY.list(null, null, 1, 1000, null, null).data!!.filter { it.content in others }
                .forEach { HttpService.USER_SERVICE.doFollow(it.userId.toString()) }
        }
        val main = main().get()
        main.root.tap(R.id.ll_my_follow)
        val screen = next(main, FollowingActivity::class.java).get()
        val rv = screen.findViewById<RecyclerView>(R.id.rv)
        val adapter = rv.adapter as FollowingAdapter
        // The first page stops at 10 of the 11 followed users, so the eleventh needs a load-more.
        waitUntil { adapter.data.size == 10 }
        rv.scrollToEnd()
        // Idling inside the wait lets the load-more reply be delivered on the main looper.
        waitUntil { idle(); adapter.data.size == 11 }
        assertEquals(others.map { "用户" + it.takeLast(4) }.sorted(), adapter.data.mapNotNull { it.nickName }.sorted())
        rv.row(0).performClick()
        assertTrue(screen.isFinishing)
        // all unfollowed, then pulled to refresh: the list empties
        runBlocking { adapter.data.forEach { HttpService.USER_SERVICE.doFollow(it.userId.toString()) } }
        // The refresh listener is read from SwipeRefreshLayout by reflection and called directly,
        // as a pull-down would call it.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(screen.findViewById(R.id.refreh_layout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { adapter.data.isEmpty() }
    }

    @Test
    fun noticesReadAndUnreadCountFalls() {
        val phone = Backend.login()
        // Twelve notices are sent, titled 通知1 to 通知12.
        notices(phone, 12)
        val home = main()
        waitUntil { home.get().root.text(R.id.tv_red) == "12" }
        home.get().root.tap(R.id.ll_notify)
        val list = next(home.get(), NotifyActivity::class.java)
        val rv = list.get().findViewById<RecyclerView>(R.id.rv)
        val adapter = rv.adapter as NotifyAdapter
        waitUntil { adapter.data.size == 10 }
        // Waits a little longer so the page checked below has settled.
        Thread.sleep(300)
        idle()
        // The server lists notices newest first, so the first page runs from 通知12 down to 通知3.
        assertEquals((12 downTo 3).map { "通知$it" }, adapter.data.map { it.title })
        rv.scrollToEnd()
        waitUntil { idle(); adapter.data.size == 12 }
        // The second page holds only 2 of a possible 10, so the list marks loading as finished.
        assertEquals(LoadMoreStatus.End, adapter.loadMoreModule.loadMoreStatus)
        // Row 0 is 通知12; asking the server for its details marks it as read.
        rv.row(0).performClick()
        val detail = next(list.get(), NotifyDetailActivity::class.java).get()
        waitUntil { detail.root.text(R.id.tv_content) == "内容12" }
        assertEquals("通知12", detail.root.text(R.id.tv_title))
        list.comeBack()
        // Coming back reloads the first page, now with the opened notice marked read and its red
        // dot hidden.
        waitUntil { adapter.data.size == 10 && adapter.data[0].isRead == 1 }
        assertEquals(View.GONE, rv.row(0).findViewById<View>(R.id.iv_red).visibility)
        home.comeBack()
        // Only one notice was opened, so the unread count falls from 12 to 11.
        waitUntil { home.get().root.text(R.id.tv_red) == "11" }
    }

    @Test
    fun aboutUsShowsPageAndDials() {
        Backend.login()
        val main = main().get()
        main.root.tap(R.id.ll_about_us)
        val about = next(main, AboutUsActivity::class.java).get()
        val web = shadowOf(about.findViewById<WebView>(R.id.tv_content))
        // The page text comes from the server and is loaded into the WebView as data, so the test
        // waits for that load.
        waitUntil { web.lastLoadDataWithBaseURL != null }
        // Compared with the configured value, which is also what the about-us endpoint returns.
        assertEquals(backendText("aboutUs"), web.lastLoadDataWithBaseURL.data)
        about.root.tap(R.id.fl_my_toolbar_right_icon_container)
        // The toolbar's right icon opens the dialer with the configured number; ACTION_DIAL does
        // not place the call itself.
        val dial = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + backendText("phone"), dial.dataString)
    }
}
