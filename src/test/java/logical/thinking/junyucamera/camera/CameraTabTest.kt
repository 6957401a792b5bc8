/*
 * Exercises the camera tab from MainActivity: preview on attach, buttons, photos, recording, live
 * streaming through the backend and the LAN server, and device info. Each test calls start with
 * the camera attached or not and with optional settings, then clicks through the activity with
 * click and settle. It checks RtpService's statics, stored settings, toasts, files and server
 * state. Helpers open the popup settings menu, take a photo and list lives on the server. The
 * streaming tests depend on order: the user is logged in and approved on the console before the
 * live dialog opens.
 */
package logical.thinking.junyucamera.camera

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.pedro.encoder.input.gl.render.filters.BeautyFilterRender
import com.pedro.encoder.input.gl.render.filters.BrightnessFilterRender
import com.pedro.encoder.input.gl.render.filters.NoFilterRender
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.lastToast
import logical.thinking.junyucamera.module.camera.activity.DeviceInfoActivity
import logical.thinking.junyucamera.module.camera.activity.SettingActivity
import logical.thinking.junyucamera.module.camera.activity.SubmitLiveApplicationActivity
import logical.thinking.junyucamera.module.camera.fragment.RtpService
import logical.thinking.junyucamera.module.community.activity.DynamicPublishActivity
import logical.thinking.junyucamera.module.mine.activity.FeedbackActivity
import logical.thinking.junyucamera.utils.getSetting
import logical.thinking.junyucamera.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSensor

/** The camera tab's jobs C1-C12 and C17, from MainActivity with a camera on UsbManager. */
@RunWith(RobolectricTestRunner::class)
class CameraTabTest : CameraTest() {
    /**
     * Calls the popup's listener with the found item, as tapping that menu entry would.
     */
    private fun menu(id: Int) {
        activity.click(R.id.mSetting)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        settle()
    }

    private fun photo(): File {
        activity.click(R.id.tv_takephoto)
        // A photo counts as taken once the fragment's preview path points at a .jpg file.
        settle { fragment.previewPath.endsWith(".jpg") }
        return File(fragment.previewPath)
    }

    /**
     * Reads the first page of up to 50 lives from the server.
     */
    private fun lives() = runBlocking { HttpService.LIVE.getLiveList(null, 1, 50) }.data!!

    @Test
    fun c1_cameraAttachStartsPreview_detachShowsOverlay() {
        start(attach = false)
        assertTrue(overlayShown())
        activity.click(R.id.tv_takephoto)
        assertEquals("请连接摄像头", lastToast())
        // A camera with another VID/PID must be refused with the incompatibility message; it is
        // then removed from the shadow without a broadcast, and the preview must still be off.
        val other = usbCamera(0x046D, 0x0825, 3)
        usb(other, true)
        settle { lastToast() == "设备不兼容" }
        usbManager.removeUsbDevice(other)
        assertFalse(RtpService.isPreview())
        usb(camera, true)
        settle { RtpService.isPreview() && !overlayShown() }
        usb(camera, false)
        settle { overlayShown() && !RtpService.isPreview() }
    }

    @Test
    fun c2_rotationTurnsButtonsAndRelaysPreview() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        start()
        // A single accelerometer reading of -9.8 on the x axis; the test expects the record button
        // turned to -90° and curAngle 90.
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(-9.8f, 0f, 0f)).setTimestamp(1).build()
        )
        settle { activity.findViewById<View>(R.id.tv_record).rotation == -90f }
        assertEquals(90, fragment.curAngle)
    }

    @Test
    fun c3_buttonsSaveTheirState() {
        start()
        // Each button is clicked once from its default, so light and beauty turn on, horizontal
        // turns off and flip sets manual rotation.
        listOf(R.id.tv_light, R.id.tv_beauty, R.id.tv_route, R.id.tv_flip).forEach { activity.click(it) }
        with(getSetting()) {
            assertTrue(isLight && isBeauty)
            assertFalse(isHorizontal)
        }
        assertTrue(activity.findViewById<View>(R.id.tv_beauty).isSelected)
        // Beauty mode places a BeautyFilterRender in slot 1 of the GL filter chain.
        assertTrue(RtpService.usb!!.glInterface.getFilter(1) is BeautyFilterRender)
        assertTrue(fragment.manualRotation90)
    }

    @Test
    fun c4_photoWritesJpegWithThumbnailAndToast() {
        start { isTime = true }
        val photo = photo()
        assertTrue(photo.length() > 0)
        assertEquals("保存路径:${photo.path}", lastToast())
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.path))
        // After the photo, slot 2 holds a NoFilterRender.
        assertTrue(RtpService.usb!!.glInterface.getFilter(2) is NoFilterRender)
        settle { activity.findViewById<ImageView>(R.id.iv_preview).drawable != null }
    }

    @Test
    fun c5_recordWritesMp4AndToastsItsPath() {
        start()
        activity.click(R.id.tv_record)
        settle { RtpService.isRecording() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.timer).visibility)
        // A real sleep, so the recorder writes data on its own threads before it is stopped.
        Thread.sleep(1500)
        activity.click(R.id.tv_record)
        // The path is read before the toast arrives, so the expected toast text can be built from
        // it.
        val path = RtpService.recordPath
        settle { lastToast() == "保存到$path" }
        assertTrue(path.endsWith(".mp4") && File(path).length() > 0)
        assertEquals(path, fragment.previewPath)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.timer).visibility)
    }

    @Test
    fun c6_previewShowsPhotoAndSharesItAsPhoto() {
        start()
        val photo = photo()
        activity.click(R.id.iv_preview)
        settle { activity.findViewById<ImageView>(R.id.code_iv)?.drawable != null }
        activity.click(R.id.tv_share)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DynamicPublishActivity::class.java.name, intent.component!!.className)
        assertEquals(photo.path, intent.getStringExtra("url"))
        // A photo is shared with videoString left null, unlike a video.
        assertNull(Robolectric.buildActivity(DynamicPublishActivity::class.java, intent).setup().get().videoString)
    }

    @Test
    fun c7_settingsDialogSavesAndAppliesValues() {
        start(attach = false)
        activity.click(R.id.mCameraSetting)
        listOf(R.id.light_switch, R.id.background_switch, R.id.beautiful_switch, R.id.horizontal_change_tv).forEach { activity.click(it) }
        // Setting progress calls the seek bar's listener; 60 must give a brightness of 0.2 both in
        // the settings and in the filter at slot 0.
        activity.findViewById<SeekBar>(R.id.light_seek).progress = 60
        settle()
        with(getSetting()) {
            assertTrue(isLight && isBackground && isBeauty)
            assertFalse(isHorizontal)
            assertEquals(0.2f, brightness, 0.001f)
        }
        assertEquals(0.2f, (RtpService.usb!!.glInterface.getFilter(0) as BrightnessFilterRender).brightness, 0.001f)
        // Reset turns every switch off and brightness back to 0.
        activity.click(R.id.tv_reset)
        with(getSetting()) { assertFalse(isLight || isBackground || isBeauty || brightness != 0f) }
        activity.click(R.id.tv_close)
        settle { activity.findViewById<View>(R.id.light_seek) == null }
    }

    @Test
    fun c8_settingsMenuOpensSettingsAndLeavesTheCamera() {
        start()
        menu(R.id.usb_setting)
        assertEquals(SettingActivity::class.java.name, activity.startedActivity())
        // Leaving the camera stops the preview and shows the overlay, yet the settings button
        // still opens SettingActivity afterwards.
        menu(R.id.usb_leave)
        settle { overlayShown() && !RtpService.isPreview() }
        activity.click(R.id.mSetting)
        assertEquals(SettingActivity::class.java.name, activity.startedActivity())
    }

    @Test
    fun c9_feedbackOpens() {
        start(attach = false)
        activity.click(R.id.mFeedback)
        assertEquals(FeedbackActivity::class.java.name, activity.startedActivity())
    }

    @Test
    fun c10_liveOpensOnTheServerWithTheChosenTypeAndFinishes() {
        val phone = Backend.login()
        // Approval happens before start, so opening a live finds an approved status.
        Backend.command("approve $phone")
        waitUntil { Backend.lines.contains("$phone live status 2") }
        start()
        liveDialog()
        activity.click(R.id.rtmpTv)
        // Picking grid position 1 must store and send the type id "2".
        activity.shown<GridView>(R.id.gvLiveType).performItemClick(null, 1, 1)
        settle { RtpService.usb!!.isStreaming }
        assertEquals("2", getSetting().liveTypeId)
        val liveId = fragment.liveId
        // The server's list must hold this live with the chosen type.
        assertEquals("2", lives().single { it.liveId == liveId }.typeId)
        // Opening the live dialog while streaming stops the stream, and the server then drops the
        // live from its list.
        liveDialog()
        settle { !RtpService.usb!!.isStreaming }
        settle { lives().none { it.liveId == liveId } }
    }

    @Test
    fun c11_lanServerLogsInAndStreamsFlv() {
        // A free local port is chosen and stored as http_port, so the LAN server listens there.
        val port = ServerSocket(0).use { it.localPort }
        start { http_port = port }
        liveDialog()
        activity.click(R.id.tv_share)
        // The server counts as up once its port accepts a connection.
        settle { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        assertTrue(activity.findViewById<ImageView>(R.id.code_iv).drawable != null)
        // Posts the form login and returns the status code and body as one string, reading the
        // error stream for any non-200 response.
        fun login(password: String) = (URL("http://127.0.0.1:$port/login").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.use { it.write("account=admin&password=$password".toByteArray()) }
            "$responseCode " + (if (responseCode == 200) inputStream else errorStream).use { String(it.readBytes()) }
        }
        fun page(path: String) = (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).run {
            "$responseCode " + inputStream.use { String(it.readBytes()) }
        }
        assertTrue(page("/").run { startsWith("200 ") && contains("<form") && contains("'/login'") })
        assertTrue(page("/player.html").run { startsWith("200 ") && contains(".flv") })
        assertEquals("400 账号或密码错误!", login("wrong"))
        // Before a successful login the stream is refused with 401.
        assertEquals(401, (URL("http://127.0.0.1:$port/live.flv").openConnection() as HttpURLConnection).responseCode)
        assertTrue(login("admin").run { startsWith("200 ") && contains("/player.html") })
        // Read on another thread because the live stream does not end; only its first three bytes,
        // the FLV signature, are taken.
        val flv = Executors.newSingleThreadExecutor().submit<String> {
            URL("http://127.0.0.1:$port/live.flv").openStream().use { String(it.readNBytes(3)) }
        }
        settle { flv.isDone }
        assertEquals("FLV", flv.get())
        // The test ends by waiting for the server's listen group to start shutting down.
        settle { fragment.server.listenGrp!!.isShuttingDown }
    }

    @Test
    fun c12_sizeLimitStopsTheRecording() {
        start { is_restriction = true }
        activity.click(R.id.tv_record)
        settle { RtpService.isRecording() }
        val path = RtpService.recordPath
        // Grows the recording file to 4 shl 30 bytes (4 GiB) without writing data; with
        // is_restriction set, recording must stop and its save toast must appear.
        RandomAccessFile(path, "rw").use { it.setLength(4L shl 30) }
        settle { !RtpService.isRecording() && lastToast() == "保存到$path" }
    }

    @Test
    fun c17_deviceInfoShowsTheAttachedCamera() {
        start()
        menu(R.id.usb_info)
        val intent = shadowOf(activity).nextStartedActivity
        val info = Robolectric.buildActivity(DeviceInfoActivity::class.java, intent).setup().get()
        assertEquals("UVC Camera", info.findViewById<TextView>(R.id.tv_usb_name).text.toString())
        // VID 0x068F is shown in lowercase hex without leading zeros, as "68f"; PID 0x3851 appears
        // as "3851".
        assertEquals("VID_68f&PID_3851", info.findViewById<TextView>(R.id.tv_usb_id).text.toString())
    }

    @Test
    fun openLiveStatusesLeadToTheirScreens() {
        start()
        // getLiveType shows the type grid; picking its first item acts on the user's current live
        // status, and the wait lasts until the grid is gone.
        fun open() {
            fragment.getLiveType()
            activity.shown<GridView>(R.id.gvLiveType).performItemClick(null, 0, 0)
            settle { activity.findViewById<View>(R.id.gvLiveType) == null }
        }
        open()
        // Without a login no live opens, only the login message.
        assertEquals("请先登录", lastToast())
        val phone = Backend.login()
        open()
        assertEquals(SubmitLiveApplicationActivity::class.java.name, activity.startedActivity())
        // The application is committed straight through the service, so the next open sees a
        // pending status.
        runBlocking { HttpService.LIVE.commitApply(1, "110", "b", "f", "Li", phone, "p") }
        open()
        assertEquals("审核中，请稍后重试", lastToast())
        // Each command is confirmed by its console line, status 3 after reject and 4 after ban,
        // before the screen is opened again.
        for ((command, toast) in listOf("reject" to "审核失败，请重新提交", "ban" to "直播间已被封禁")) {
            Backend.command("$command $phone")
            waitUntil { Backend.lines.contains("$phone live status ${if (command == "ban") 4 else 3}") }
            open()
            assertEquals(toast, lastToast())
        }
        // After the rejection the application form must have been started again, and no stream
        // ever began.
        assertEquals(SubmitLiveApplicationActivity::class.java.name, activity.startedActivity())
        assertFalse(RtpService.usb!!.isStreaming)
    }
}
