/*
 * Shared fixtures for the camera tests: a UVC camera built by reflection, USB attach and detach as
 * the system reports them, the system's part in running RtpService, and waits that advance
 * main-looper time. CameraTest ties them together. Its @Before starts the backend. start writes
 * settings, optionally registers the camera, builds MainActivity and waits for the preview. Its
 * @After tears down the activity, the service and RtpService's static fields so the next test
 * begins fresh. settle is the common wait: each round advances the looper 100 ms, runs pending
 * RtpService starts and stops, then checks the condition.
 */
package logical.thinking.junyucamera.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renneza.common.ext.limitSet
import java.time.Duration
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.entity.UserSetting
import logical.thinking.junyucamera.module.camera.fragment.RtpService
import logical.thinking.junyucamera.module.camera.fragment.USBCameraFragment
import logical.thinking.junyucamera.module.main.MainActivity
import logical.thinking.junyucamera.push.FlvBuffer
import logical.thinking.junyucamera.utils.getSetting
import logical.thinking.junyucamera.utils.setSetting
import logical.thinking.junyucamera.utils.usbDevice
import logical.thinking.junyucamera.waitUntil
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

val app: Context get() = RuntimeEnvironment.getApplication()

/** A UVC camera; the default model is the one the app accepts (VID 0x068F, PID 0x3851). */
fun usbCamera(vid: Int = 0x068F, pid: Int = 0x3851, n: Int = 2): UsbDevice {
    // UsbDevice.Builder is not public API, so its 16-parameter constructor is found and called by
    // reflection; n sets the device node, so two cameras get different paths.
    val builder = Class.forName("android.hardware.usb.UsbDevice\$Builder").constructors.single { it.parameterCount == 16 }.newInstance(
        "/dev/bus/usb/001/00$n", vid, pid, 239, 2, 1, "Maker", "UVC Camera", "2.0",
        arrayOf<android.hardware.usb.UsbConfiguration>(), "1", false, false, false, false, true
    )
    val reader = object : IUsbSerialReader {
        override fun getSerial(packageName: String?) = "1"
        override fun asBinder() = null
    }
    // build takes a serial reader; this one returns "1" for every package.
    return builder.javaClass.getMethod("build", IUsbSerialReader::class.java).invoke(builder, reader) as UsbDevice
}

val usbManager get() = shadowOf(app.getSystemService(UsbManager::class.java))

/** Plugs the device in or out, as the system reports it. */
fun usb(device: UsbDevice, attached: Boolean) {
    val shadow = usbManager
    // The shadow is updated before the broadcast, so a receiver that queries UsbManager already
    // sees the new state.
    if (attached) shadow.addOrUpdateUsbDevice(device, true) else shadow.removeUsbDevice(device)
    app.sendBroadcast(Intent(if (attached) UsbManager.ACTION_USB_DEVICE_ATTACHED else UsbManager.ACTION_USB_DEVICE_DETACHED)
        .putExtra(UsbManager.EXTRA_DEVICE, device))
}

/**
 * A single controller is kept across calls: a repeated start reuses the created service instead of
 * creating another.
 */
private var rtp: ServiceController<RtpService>? = null

/** Plays the system's part for RtpService: runs what was started, destroys what was stopped. */
fun runServices() {
    val shadow = shadowOf(RuntimeEnvironment.getApplication())
    // Drains every started intent, keeps only those for RtpService, creates the service on the
    // first one and delivers each through startCommand; each stop request destroys it and clears
    // the controller.
    generateSequence { shadow.nextStartedService }.filter { it.component?.className == RtpService::class.java.name }
        .forEach { rtp = (rtp ?: Robolectric.buildService(RtpService::class.java, it).create()).withIntent(it).startCommand(0, 0) }
    generateSequence { shadow.nextStoppedService }.filter { it.component?.className == RtpService::class.java.name }
        .forEach { rtp?.destroy(); rtp = null }
}

/** Lets time pass on the main looper (delays, debounces, dialog animations) until [cond] holds. */
fun settle(timeoutMs: Long = 15_000, cond: () -> Boolean = { true }) = waitUntil(timeoutMs) {
    // Each round advances 100 ms of looper time but sleeps only 20 ms of real time, so looper time
    // runs well ahead of the real-time timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    runServices()
    cond()
}

/** Clicks once the app's 1 s click guard has passed. */
fun Activity.click(id: Int) {
    // Advancing one second of looper time first clears the guard left by the previous click.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    findViewById<View>(id).performClick()
    settle()
}

fun <T : View> Activity.shown(id: Int): T {
    // Waits until the view exists, for content that is inflated only after a click or dialog
    // settles.
    settle { findViewById<View>(id) != null }
    return findViewById(id)
}

/**
 * Consumes the next started intent; null when nothing was started.
 */
fun Activity.startedActivity(): String? = shadowOf(this).nextStartedActivity?.component?.className

/** Each test starts from the app's start with fresh settings and an idle camera pipeline. */
abstract class CameraTest {
    private var main: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = main!!.get()
    val fragment: USBCameraFragment
        get() = activity.supportFragmentManager.fragments.filterIsInstance<USBCameraFragment>().single()
    /**
     * Each test instance gets its own camera of the accepted default model.
     */
    val camera = usbCamera()

    @Before
    fun backend() {
        Backend.start()
    }

    /** MainActivity with its camera tab, the settings given first and the camera attached or not. */
    fun start(attach: Boolean = true, setting: UserSetting.() -> Unit = {}): MainActivity {
        // The lambda edits the current settings, which are saved before the activity is built so
        // that it reads them.
        setSetting(getSetting().apply(setting))
        if (attach) usbManager.addOrUpdateUsbDevice(camera, true)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // With the camera attached, start returns only once the preview is running.
        if (attach) settle { RtpService.isPreview() }
        return activity
    }

    /** The "more" sheet, then its live entry: the dialog that offers LAN or RTMP. */
    fun liveDialog() {
        activity.click(R.id.tv_more)
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.ll_live)!!.performClick()
        settle()
    }

    fun overlayShown() = activity.findViewById<View>(R.id.cl_no_camera).visibility == View.VISIBLE

    @After
    fun stop() {
        // Null-safe, because some tests never call start.
        main?.pause()?.stop()?.destroy()
        rtp?.destroy()
        rtp = null
        RtpService.pause()
        // These static fields of RtpService outlive the activity, so they are set to null by
        // reflection to keep one test's camera objects out of the next.
        listOf("defaultUSB", "openGlView", "cameraClient", "contextApp").forEach {
            RtpService::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // The remaining global state is cleared as well: the selected USB device, buffered FLV
        // data and limitSet.
        usbDevice = null
        FlvBuffer.data.clear()
        limitSet.clear()
    }
}
