/*
 * Helpers shared by the community tests: they start the backend, open screens through Robolectric,
 * find feeds and rows, wait on the main looper and the OkHttp dispatcher, and seed or read server
 * data through the app's own HttpService. Every activity built with launch is recorded in opened,
 * so closeScreens can tear all of them down after each test. A wait pairs a looper clock advance
 * with a condition through waitUntil, and settleNetwork adds a check that no HTTP call is running
 * or queued. The publish-screen helpers answer the album and capture requests with files made
 * here, as the system pickers would.
 */
package logical.thinking.junyucamera.community

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renneza.common.http.RetrofitFactory
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.DynamicDetail
import logical.thinking.junyucamera.module.community.activity.DynamicPublishActivity
import logical.thinking.junyucamera.module.community.fragment.CommunityFragment
import logical.thinking.junyucamera.module.community.fragment.DynamicFragment
import logical.thinking.junyucamera.module.main.MainActivity
import logical.thinking.junyucamera.waitUntil
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog

/** The backend up, with the storage and camera permissions the pickers ask for. */
fun startBackend() {
    // Permissions are granted on the application shadow, so every activity launched afterwards
    // already holds them.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    Backend.start()
}

/** Waits until the app has no HTTP call in flight and the main looper has taken the answers. */
fun settleNetwork() = repeat(2) {
    // Two rounds are run because an answer handled on the main looper can start a further call,
    // which the second round then waits out. The 50 ms sleep gives a call just handed to OkHttp
    // time to show in the dispatcher counts.
    Thread.sleep(50)
    // runningCallsCount plus queuedCallsCount is zero only when the app's shared client has
    // nothing in flight. Meanwhile settle keeps advancing the looper, so callbacks posted back to
    // the main thread get run.
    settle { RetrofitFactory.okHttpClient.dispatcher.run { runningCallsCount() + queuedCallsCount() } == 0 }
}

/** Lets the main looper's clock run [ms], so delayed posts and frames happen, then waits for [cond]. */
fun settle(ms: Long = 100, cond: () -> Boolean = { true }) = waitUntil {
    // Each try moves the main looper's clock forward by ms, 100 by default, and then checks cond.
    // With the default cond of true, settle() is a single 100 ms advance.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); cond()
}

/**
 * Controllers launched since the last closeScreens, in launch order.
 */
private val opened = mutableListOf<ActivityController<*>>()

/** Builds and shows [cls] with [intent], kept to be closed by [closeScreens]. */
fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(cls, intent).setup().also { opened.add(it) }

/** Closes the screens a test opened, so that their EventBus subscriptions do not reach the next test. */
fun closeScreens() {
    // Each controller is paused, stopped and destroyed in the order Android uses, so the screens'
    // own teardown, EventBus unregistering included, runs.
    opened.forEach { it.pause().stop().destroy() }
    // The list is cleared so a later call does not try to destroy controllers that are already
    // destroyed.
    opened.clear()
}

/** Starts the app and taps the community item of its bottom bar. */
fun openCommunity(): Pair<ActivityController<MainActivity>, CommunityFragment> {
    val c = launch(MainActivity::class.java)
    c.get().findViewById<BottomNavigationView>(R.id.bnv).selectedItemId = R.id.action_community
    // setup has already created, started and resumed the activity. Selecting the bottom item adds
    // the fragment, and settle lets that transaction run before the lookup.
    settle()
    // The fragment is looked up by its class name used as tag; the cast throws if it was not added
    // under that tag.
    return c to c.get().supportFragmentManager.findFragmentByTag(CommunityFragment::class.java.name) as CommunityFragment
}

/**
 * Picks the attached DynamicFragment whose ARG_TYPE argument equals type. first throws
 * NoSuchElementException when none is attached.
 */
fun CommunityFragment.feed(type: Int) = childFragmentManager.fragments
    .first { it is DynamicFragment && it.requireArguments().getInt(DynamicFragment.ARG_TYPE) == type } as DynamicFragment

fun Fragment.list(id: Int): RecyclerView = requireView().findViewById(id)

/**
 * Only attached children are returned. A RecyclerView reuses rows scrolled out of view, so row()
 * cannot find a post that is off screen.
 */
fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The feed row showing [content]. */
fun RecyclerView.row(content: String) = rows().firstOrNull { it.findViewById<TextView>(R.id.tv_content)?.text == content }

/** Waits for [from] to start [cls] (as the system would build it); other screens started meanwhile are passed over. */
fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
    var intent: Intent? = null
    // Pops started intents from from until one names cls; intents for other classes are thrown
    // away. If the queue runs dry, intent stays null and settle tries again after the next looper
    // advance.
    settle { intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; intent != null }
    // The matching intent is built into a real activity, so its extras reach the new screen.
    return launch(cls, intent)
}

/** A post of the user logged in now, made through the app's service (setup of other authors). */
fun apiPost(content: String, type: Int = 1, files: List<File> = emptyList()) = runBlocking {
    // Every field is sent as a text RequestBody. fileType is always 1 here, and dynamicType
    // defaults to 1 unless a test passes a type.
    val map = hashMapOf("content" to content.toRequestBody(), "dynamicType" to "$type".toRequestBody(), "fileType" to "1".toRequestBody())
    // Each file becomes a multipart part named files; with an empty list the post is sent without
    // media.
    HttpService.COMMUNITY.publishDynamic(map, ArrayList(files.map { MultipartBody.Part.createFormData("files", it.name, it.asRequestBody()) }))
}

/** The server's record of the post with [content], as the user logged in now sees it. */
fun serverPost(content: String): DynamicDetail =
    runBlocking { HttpService.COMMUNITY.list(0, 0, 1, 100, null, null) }.data!!.first { it.content == content }

/**
 * A 320 by 200 JPEG written to a new temp file; the publish test compares uploaded sizes with this
 * file's length.
 */
fun picture(): File = File.createTempFile("pic", ".jpg").apply { ImageIO.write(BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpg", this) }

/** Taps the "add" cell of the publish screen and then [option] of the bottom sheet it opens. */
fun DynamicPublishActivity.add(option: Int) {
    // Child 0 of the image grid is the cell that opens the bottom sheet. settle lets the sheet
    // show before getLatestDialog reads it.
    findViewById<RecyclerView>(R.id.rv_dynamic_image).getChildAt(0).performClick()
    settle()
    ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
    settle()
}

/** Picks [files] in the picker that the album option opens. */
fun DynamicPublishActivity.pickPictures(files: List<File>) {
    add(R.id.common_dialog_album)
    // Takes the intent the album option started for a result, so the reply below can be matched to
    // its request.
    val started = shadowOf(this).nextStartedActivityForResult
    // The first file makes the ClipData and the rest are added as items, so three files give a
    // clip of three file Uris. files must not be empty, or files[0] throws.
    val clip = ClipData.newRawUri(null, Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
    // RESULT_OK with the clip is handed to the activity as the picker's answer to that request.
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    settle()
}

/** Records a video with the capture app that the record option opens (the media scanner keeps the file's Uri). */
fun DynamicPublishActivity.recordVideo() {
    // Registers a MediaStore provider in the shadow resolver. Its call answers any method with the
    // path given in arg, as a file Uri under EXTRA_STREAM, and every other operation returns null
    // or 0.
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
        // attachInfo gives the provider the MediaStore authority, so the resolver routes those
        // requests to it.
        init { attachInfo(application, ProviderInfo().apply { authority = MediaStore.AUTHORITY }) }
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply { putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(File(arg!!))) }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    })
    add(R.id.common_dialog_take_video)
    val started = shadowOf(this).nextStartedActivityForResult
    // Writes 4096 bytes at the path the capture intent named in EXTRA_OUTPUT; the publish test
    // expects exactly that size back from the server.
    File(started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeBytes(ByteArray(4096) { it.toByte() })
    // The result intent is empty, so the screen has to take the video from the EXTRA_OUTPUT file
    // it chose itself.
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent())
    settle()
}

/** Types [content], picks the first category and publishes; the screen closes on success. */
fun DynamicPublishActivity.publish(content: String) {
    val types = findViewById<RecyclerView>(R.id.rv_dynamic_type)
    // The categories arrive from the server, so the first one can only be tapped once the list has
    // rows.
    settle { types.childCount > 0 }
    findViewById<EditText>(R.id.et_dynamic_input).setText(content)
    types.getChildAt(0).performClick()
    findViewById<View>(R.id.btn_dynamic_confirm).performClick()
    // The screen finishes after a successful upload, and isFinishing then becomes true.
    settle { isFinishing }
}
