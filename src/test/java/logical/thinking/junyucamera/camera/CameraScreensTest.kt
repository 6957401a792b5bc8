/*
 * Drives the secondary camera screens under Robolectric against the live backend and checks both
 * local state and what the server received. Helpers open an activity through its full lifecycle
 * and fill a settings row through its input dialog. Tests that talk to the server log in a fresh
 * user first. Results are read back through HttpService, the backend's console lines, the stored
 * settings, or shadowed system services such as MediaStore and the toast queue. Every click is
 * followed by settling the main looper, so coroutines and dialogs finish before anything is
 * asserted.
 */
package logical.thinking.junyucamera.camera

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.lastToast
import logical.thinking.junyucamera.module.camera.activity.RTMPAddActivity
import logical.thinking.junyucamera.module.camera.activity.RTMPSettingActivity
import logical.thinking.junyucamera.module.camera.activity.SettingActivity
import logical.thinking.junyucamera.module.camera.activity.SubmitLiveApplicationActivity
import logical.thinking.junyucamera.module.camera.activity.VideoEditActivity
import logical.thinking.junyucamera.utils.getSetting
import logical.thinking.junyucamera.view.MySettingItem
import logical.thinking.junyucamera.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The screens the camera opens: application form, settings, RTMP list and add, video edit (C13-C16). */
@RunWith(RobolectricTestRunner::class)
class CameraScreensTest : CameraTest() {
    private inline fun <reified T : Activity> open(intent: Intent? = null) = Robolectric.buildActivity(T::class.java, intent).setup()

    /**
     * Clicking a settings row opens an input dialog: the text goes into et_input and tv_confirm
     * submits it, then settle lets the save and any request complete.
     */
    private fun Activity.input(row: Int, text: String) {
        click(row)
        ShadowDialog.getLatestDialog().run {
            findViewById<EditText>(R.id.et_input).setText(text)
            findViewById<View>(R.id.tv_confirm).performClick()
        }
        settle()
    }

    @Test
    fun c13_applicationUploadsItsPhotosAndCommits() {
        val phone = Backend.login()
        // Granted before the form opens, so choosing photos is not held up by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val form = open<SubmitLiveApplicationActivity>().get()
        listOf(R.id.nameTv to "Li Lei", R.id.telTv to phone, R.id.idcardTv to "110101").forEach { (id, text) ->
            form.findViewById<EditText>(id).setText(text)
        }
        // For each of the three photo slots the test writes a small file, opens the slot's bottom
        // sheet, picks the album entry and answers the started picker with that file's URI as
        // RESULT_OK. The files are kept so they can be compared with what the server stores.
        val photos = listOf(R.id.frontRl, R.id.backRl, R.id.faceRv).map { id ->
            val file = File(app.cacheDir, "$id.jpg").apply { writeText("photo $id") }
            form.click(id)
            (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.common_dialog_album)!!.performClick()
            val request = shadowOf(form).nextStartedActivityForResult
            shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            file
        }
        // Submitting uploads the photos and commits the form; the form finishing shows that those
        // calls returned.
        form.click(R.id.submitBtn)
        settle { form.isFinishing }
        // The backend prints one line per application, naming the applicant and listing the
        // commands its operator may type.
        assertTrue(Backend.lines.contains("live application from $phone (Li Lei): approve|reject|ban $phone"))
        Backend.command("approve $phone")
        // Waits for the server's own status line after approval before the live is queried.
        waitUntil { Backend.lines.contains("$phone live status 2") }
        // The picture URL of the opened live must serve the bytes of the third file, the one
        // chosen for faceRv.
        val picture = runBlocking { HttpService.LIVE.openLive("1") }.data!!.picture!!
        assertArrayEquals(photos[2].readBytes(), URL(picture).readBytes())
    }

    @Test
    fun c14_settingsRowsAreSavedAndSent() {
        Backend.login()
        val screen = open<SettingActivity>().get()
        // Each click flips one boolean row, so all four switch from their defaults.
        listOf(R.id.item_4gb_file_limit, R.id.item_save_to_sd_card, R.id.item_is_gps, R.id.item_is_time).forEach { screen.click(it) }
        screen.input(R.id.item_device_name, "cam1")
        screen.input(R.id.item_http_port, "9090")
        screen.input(R.id.item_user_name, "viewer")
        screen.input(R.id.item_password, "pw1")
        screen.input(R.id.item_title, "Home")
        screen.input(R.id.item_rtmp_name, "key1")
        screen.input(R.id.item_rtmp_url, "rtmp://10.0.0.2/live")
        screen.click(R.id.item_set_sd_card_path)
        // The SD card row asks for confirmation; the positive button stores the external storage
        // directory as sd_path, which the assertion below expects.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        with(getSetting()) {
            assertTrue(is_restriction && is_route && isGps && isTime)
            // http_port is compared as the Int 9090, so the typed text is stored as a number.
            assertEquals(listOf("cam1", 9090, "viewer", "pw1", "Home", "key1", "rtmp://10.0.0.2/live", Environment.getExternalStorageDirectory().path),
                listOf(device_name, http_port, user_name, password, title, secret, route, sd_path))
        }
        assertEquals("pw1", screen.findViewById<MySettingItem>(R.id.item_password).content)
        // The title, key and address entered here must also reach the server, as returned by
        // getRtmpLink.
        val rtmp = runBlocking { HttpService.DEVICE.getRtmpLink() }.data!!
        assertEquals(listOf("Home", "key1", "rtmp://10.0.0.2/live"), listOf(rtmp.title, rtmp.secret, rtmp.streamAddress))
        screen.click(R.id.item_rtmp_setting_manager)
        // startedActivity consumes the next started intent, so only the manager row's launch is
        // checked here.
        assertEquals(RTMPSettingActivity::class.java.name, screen.startedActivity())
    }

    @Test
    fun c15_rtmpAddedAndEnabledOnTheServer() {
        Backend.login()
        // The controller is kept so the list can be taken through stop and restart later.
        val list = open<RTMPSettingActivity>()
        list.get().click(R.id.add_btn)
        // The add screen is built from the intent the list actually started, so any extras it
        // passed are kept.
        val add = open<RTMPAddActivity>(shadowOf(list.get()).nextStartedActivity).get()
        listOf(R.id.et_title_input to "Home", R.id.et_rtmp_address_input to "rtmp://10.0.0.2/live", R.id.et_rtmp_name_input to "key1")
            .forEach { (id, text) -> add.findViewById<EditText>(id).setText(text) }
        add.click(R.id.tv_confirm)
        settle { add.isFinishing }
        // Takes the list back through stop and restart, as returning from the add screen would, so
        // it shows the saved entry.
        list.pause().stop().restart().start().resume()
        val rv = list.get().findViewById<RecyclerView>(R.id.rv)
        fun button() = rv.getChildAt(0)?.findViewById<Button>(R.id.enable_btn)
        // The first row's button must show its first label before it is clicked; the next wait
        // then needs the label to change.
        settle { button()?.text == "启用" }
        button()!!.performClick()
        settle { button()?.text == "禁用用" }
        val rtmp = runBlocking { HttpService.DEVICE.getRtmpLink() }.data!!
        assertEquals(listOf("Home", "key1", "rtmp://10.0.0.2/live"), listOf(rtmp.title, rtmp.secret, rtmp.streamAddress))
    }

    @Test
    fun c16_videoEditShowsThumbnailsAndExportsTheRotatedVideo() {
        // 200,000 bytes of the repeating pattern 0..255, so the exported copy can be compared byte
        // for byte.
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        // Robolectric decodes no real media: the shadow is given a 9000 ms duration and three 8×8
        // frames at 0, 3,000,000 and 6,000,000 µs (0, 3 and 6 s), and the media player gets the
        // same 9000 ms length. The screen should then show three thumbnails.
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "9000")
        for (i in 0..2) ShadowMediaMetadataRetriever.addFrame(video.path, i * 3_000_000L, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), ShadowMediaPlayer.MediaInfo(9000, 0))
        val gallery = mutableListOf<String>()
        // Registered on MediaStore's authority, this provider records the DATA path of every
        // insert, so the test can count how often an export was added to the gallery.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun insert(uri: Uri, values: ContentValues?) = uri.also { gallery += values!!.getAsString(MediaStore.Video.Media.DATA) }
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        val edit = open<VideoEditActivity>(Intent(app, VideoEditActivity::class.java).putExtra("video", video.path)).get()
        settle { edit.adapter.data.size == 3 }
        edit.click(R.id.button)
        val confirm = edit.findViewById<View>(R.id.fl_my_toolbar_right_icon_container)
        // With the source moved away, the first export cannot read it.
        val moved = File(app.cacheDir, "moved.mp4").also { video.renameTo(it) }
        var crash: Throwable? = null
        // Any exception that escapes a background thread during the exports is captured here; the
        // handler is reset afterwards and the test fails if one was seen.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        confirm.performClick()
        // After the failed export, confirm must be enabled again and the progress bar hidden.
        settle { confirm.isEnabled && edit.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        moved.renameTo(video)
        // Two quick clicks once the file is back: the gallery must still end with exactly one
        // entry, so the second click must not start another export.
        repeat(2) { confirm.performClick() }
        settle { edit.isFinishing }
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertNull(crash)
        // The result intent carries the exported path; the file must have the juyucamera_ prefix,
        // differ from the source and match it byte for byte.
        val exported = File(shadowOf(edit).resultIntent.data!!.path!!)
        assertTrue(exported.name.startsWith("juyucamera_") && exported != video)
        assertArrayEquals(video.readBytes(), exported.readBytes())
        assertEquals(listOf(exported.path), gallery)
    }

    @Test
    fun emptyFieldsAreRefusedWithTheirMessages() {
        val form = open<SubmitLiveApplicationActivity>().get()
        // Each pass clicks submit with the current field still empty and checks its message, then
        // fills that field with "1" so the next pass reaches the next check. The last pair uses 0,
        // so nothing is filled and the missing front photo is reported.
        for ((field, message) in listOf(R.id.nameTv to "请输入姓名", R.id.telTv to "请输入联系方式", R.id.idcardTv to "请输入身份证号", 0 to "请选择身份证正面")) {
            form.click(R.id.submitBtn)
            assertEquals(message, lastToast())
            if (field != 0) form.findViewById<EditText>(field).setText("1")
        }
        open<RTMPAddActivity>().get().click(R.id.tv_confirm)
        assertEquals("请输入地址", lastToast())
        // A lone space counts as empty: the input is refused with a message and device_name stays
        // "".
        open<SettingActivity>().get().input(R.id.item_device_name, " ")
        assertEquals("输入不能为空", lastToast())
        assertEquals("", getSetting().device_name)
    }
}
