/*
 * Helpers that drive the app's screens under Robolectric for the mine-tab tests. They open screens
 * and follow the ones a screen started, step the main looper, type and tap on views, collect
 * toasts, and answer the photo picker with files written into the cache. Each activity's queue of
 * started intents is shared state: a test taps, then reads what the tap started with next, or
 * clears the queue with drainStarted. Server-side helpers read the lines the test server prints,
 * taking a count before an action and waiting for it to grow.
 */
package logical.thinking.junyucamera.mine

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.renneza.common.utils.SPUtils
import java.io.File
import java.time.Duration
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.lastToast
import logical.thinking.junyucamera.module.main.MainActivity
import logical.thinking.junyucamera.module.mine.activity.LoginActivity
import logical.thinking.junyucamera.waitUntil
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the main looper 100 ms on (layout passes and the list's short delays). */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/**
 * Runs the screen's full create, start and resume setup, then idles so its first layout and posted
 * work finish before the test reads any views.
 */
fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(cls, intent).setup().also { idle() }

/** Opens the screen that [from] started last, after checking it is a [cls]. */
fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
    // nextStartedActivity removes the intent it returns, which is how drainStarted empties the
    // queue, so each call here sees the next screen not yet handled.
    val intent = checkNotNull(shadowOf(from).nextStartedActivity) { "no screen started" }
    // Compares class names, so a screen of the wrong type fails the assertion before it is opened.
    assertEquals(cls.name, intent.component?.className)
    return open(cls, intent)
}

/** The user comes back to this screen from one it opened. */
fun <T : Activity> ActivityController<T>.comeBack() = pause().stop().restart().start().resume().also { idle() }

/** Forgets the screens [a] has started so far. */
fun drainStarted(a: Activity) {
    // Each call takes one started intent and the loop ends once none is left, so later checks see
    // only screens started after this point.
    while (shadowOf(a).nextStartedActivity != null) continue
}

/** The app's launcher screen (its location permission request set aside), with the bottom-navigation item [tab] selected. */
fun main(tab: Int = R.id.action_mine): ActivityController<MainActivity> = open(MainActivity::class.java).also {
    // Drops whatever the launcher started during setup, so the next started screen is the one the
    // tab selection below leads to.
    drainStarted(it.get())
    // Without a login token, selecting the mine tab (the default) starts LoginActivity, which
    // loginScreen relies on.
    it.get().findViewById<BottomNavigationView>(R.id.bnv).selectedItemId = tab
    idle()
}

/**
 * Needs no user logged in: with a token the mine tab starts nothing, and next fails with "no
 * screen started".
 */
fun loginScreen(): LoginActivity = next(main().get(), LoginActivity::class.java).get()

val Activity.root: View get() = window.decorView
fun View.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** A tap, a second after the last one (the app ignores repeated taps within a second). */
fun View.tap(id: Int) {
    // The clock moves on before the click, so two taps in a row are a second apart however quickly
    // the test runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    findViewById<View>(id).performClick()
    idle()
}

/** The toast that [action] leads to. */
fun toastOf(action: () -> Unit): String? {
    // Clears earlier toasts first; otherwise a toast left from a previous step would end the wait
    // at once and be returned.
    ShadowToast.reset()
    action()
    waitUntil { lastToast() != null }
    return lastToast()
}

/** A registered user who is not logged in. */
fun registered() = Backend.login().also { SPUtils.putString("token", "") }

/**
 * Matches the line the server prints when it sends a code, in the form "SMS code for <phone>: <six
 * digits>".
 */
fun smsCount(phone: String) = Backend.lines.count { it.startsWith("SMS code for $phone: ") }

/** The code the server prints for [phone] after [action]. */
fun codeAfter(phone: String, action: () -> Unit): String {
    // The count is taken before the action so that an earlier code is not taken for the new one;
    // with n = 1, the wait ends when a second such line appears.
    val n = smsCount(phone)
    action()
    waitUntil { smsCount(phone) > n }
    return Backend.smsCode(phone)
}

/** Writes picture files in the app's cache. */
fun pictures(n: Int, tag: String) = (1..n).map { i ->
    File(RuntimeEnvironment.getApplication().cacheDir, "$tag$i.jpg")
        .apply { writeBytes("picture $tag $i".toByteArray()) }
}

/** Chooses "album" in the photo sheet that is open, and answers the picker with [files]. */
fun pick(a: Activity, files: List<File>) {
    // Granted before the album choice, so the app goes straight to the picker instead of asking
    // for storage access.
    shadowOf(a.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // Expects the photo sheet to be the latest dialog, as opened by a screen's add or avatar tap.
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.common_dialog_album).performClick()
    val request = shadowOf(a).nextStartedActivityForResult
    // The first file creates the clip and the rest are added as items, so three files give a
    // three-item clip; an empty list throws at files[0].
    val clip = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
    // The result is delivered against the captured request with RESULT_OK and clipData, the shape
    // of a multi-select picker answer.
    shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    idle()
}

/** A text of the backend stand-in's fixed texts (backend.json). */
fun backendText(key: String): String =
    Gson().fromJson(File(System.getProperty("backend.dir", "../stubs/backend/target"), "classes/backend.json").readText(), Map::class.java)[key] as String
