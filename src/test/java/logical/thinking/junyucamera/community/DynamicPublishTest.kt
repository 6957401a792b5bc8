/*
 * Robolectric tests of the publish screen, with one user logged in before each test. Media is
 * picked through the helpers' album and capture results, the post is published, and the server
 * record is checked for its content type and uploaded bytes. A url extra opens the screen with a
 * picture already handed to it, which counts toward the picked pictures.
 */
package logical.thinking.junyucamera.community

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.lastToast
import logical.thinking.junyucamera.module.community.activity.DynamicPublishActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DynamicPublishTest {
    @Before
    fun setUp() {
        startBackend()
        Backend.login()
    }

    @After
    fun tearDown() = closeScreens()

    private fun screen(url: String? = null) =
        launch(DynamicPublishActivity::class.java, Intent().putExtra("url", url)).get()

    /**
     * The grid holds one cell per picked item plus the cell that adds more: three pictures give 4
     * cells and one video gives 2.
     */
    private fun cells(a: DynamicPublishActivity) = a.findViewById<RecyclerView>(R.id.rv_dynamic_image).also { settle() }.childCount

    /** M4: pictures picked in the album, and a recorded video, are uploaded with the post. */
    @Test
    fun publishPicturesAndVideo() {
        val files = List(3) { picture() }
        val photos = screen().apply { pickPictures(files) }
        assertEquals(4, cells(photos))
        val withPhotos = "photos " + System.nanoTime()
        photos.publish(withPhotos)
        serverPost(withPhotos).run {
            // The picture post is stored with contentType 1; the video post below is stored with
            // 2.
            assertEquals("1", contentType)
            // Each uploaded original, fetched from its URL, must have the same byte count as the
            // file picked at the same position.
            assertEquals(files.map { it.length().toInt() }, imageResult!!.map { URL(it.origin).readBytes().size })
        }
        val video = screen().apply { recordVideo() }
        assertEquals(2, cells(video))
        val withVideo = "video " + System.nanoTime()
        video.publish(withVideo)
        serverPost(withVideo).run {
            assertEquals("2", contentType)
            assertEquals(4096, URL(pictureOrVideo).readBytes().size)
            assertTrue(pictureOrVideo!!.endsWith(".mp4"))
        }
    }

    /** Pictures and a video are not mixed; a photo handed over by the camera counts as a picture. */
    @Test
    fun picturesAndVideoNotMixed() {
        val video = screen().apply { recordVideo() }
        video.findViewById<RecyclerView>(R.id.rv_dynamic_image).getChildAt(0).performClick()
        assertEquals("图片和视频不能同时上传", lastToast())
        // With one picture already picked, choosing the video option is refused with a toast.
        screen().apply { pickPictures(listOf(picture())) }.add(R.id.common_dialog_take_video)
        assertEquals("视频不能上传多个", lastToast())
        // The picture path in the url extra counts as one picture, so with one more picked the
        // grid shows 2 items plus the add cell, 3 in all.
        val shared = screen(picture().path).apply { pickPictures(listOf(picture())) }
        assertEquals(3, cells(shared))
    }
}
