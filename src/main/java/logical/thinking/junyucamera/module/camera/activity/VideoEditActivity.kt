/*
 * Plays a recorded video with a strip of thumbnail frames, lets the user rotate the preview in
 * 90-degree steps, and returns a file Uri as the activity result. onCreate reads the path from the
 * "video" extra, starts playback and thumbnail extraction, and wires the rotate and confirm
 * buttons. With no rotation, confirming returns the source file as is. Otherwise GPUMp4Composer
 * writes a rotated copy into the public Movies folder, and its listener drives the progress bar,
 * registers the copy with MediaStore and returns its Uri. Lifecycle callbacks pause and resume
 * playback.
 */
package logical.thinking.junyucamera.module.camera.activity

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.FileUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.daasuu.gpuv.composer.FillMode
import com.daasuu.gpuv.composer.GPUMp4Composer
import com.daasuu.gpuv.composer.Rotation
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.view.MyToolbar
import logical.thinking.junyucamera.view.TextureVideoPlayer

class VideoEditActivity : BaseActivity(R.layout.activity_video_edit) {
    /**
     * Holds one Bitmap per thumbnail; it must be created before initThumbs, which clears it and
     * fills it asynchronously.
     */
    lateinit var adapter: ShotAdapter
    /**
     * Preview rotation in degrees, always one of 0, 90, 180 or 270; the confirm button reads it to
     * choose between returning the source file and re-encoding.
     */
    var rotation = 0
    /**
     * Source video path, used as the player URL, the thumbnail data source and the composer input.
     */
    var path = ""
    /**
     * Video length in whole seconds, capped at 30 by initThumbs.
     */
    var mThumbSelTime = 30

    private val androidMoviesFolder: File
        get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)

    /**
     * Built anew on every read, so each read stamps the name with the current time.
     */
    private val videoFilePath: String
        get() = androidMoviesFolder.absolutePath + "/juyucamera_" + SimpleDateFormat("yyyyMM_dd-HHmmss").format(
            Date()
        ) + ".mp4"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = ShotAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        path = intent.getStringExtra("video")
        findViewById<TextureVideoPlayer>(R.id.textureView).setUrl(path)
        // Runs after adapter and path are set, because it reads both.
        initThumbs()
        log("视频播放:$path")

        val ivRotate = findViewById<ImageView>(R.id.button)
        ivRotate.setOnClickListener {
            // Ignore repeated clicks on the same view within one second
            val key = System.identityHashCode(ivRotate)
            if (limitSet.contains(key)) {
                return@setOnClickListener
            }
            limitSet += key
            clickHandler.postDelayed({ limitSet -= key }, 1000)

            // Cycles 0→90→180→270→0. Only the view is rotated here; the file is untouched until
            // confirm.
            rotation = if (rotation < 270) rotation + 90 else 0
            findViewById<TextureVideoPlayer>(R.id.textureView).rotation = rotation.toFloat()
        }

        findViewById<MyToolbar>(R.id.toolbar)
            .findViewById<FrameLayout>(R.id.fl_my_toolbar_right_icon_container)
            .setOnClickListener {
                // Unrotated video needs no re-encoding, so the original file is returned at once.
                if (rotation == 0) {
                    val intent = Intent()
                    intent.data = Uri.fromFile(FileUtils.getFileByPath(path))
                    setResult(RESULT_OK, intent)
                    finish()
                    return@setOnClickListener
                }
                val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                // A visible bar means an export is running, so a second tap is ignored.
                if (progressBar.visibility == View.VISIBLE) {
                    return@setOnClickListener
                }
                progressBar.visibility = View.VISIBLE
                it.isEnabled = false

                // Read once so that the composer output, the gallery entry and the result Uri all
                // name the same timestamped file.
                val videoFilePath = videoFilePath
                // Rotation.fromInt maps the stored degrees to the composer's rotation, and
                // PRESERVE_ASPECT_CROP keeps the aspect ratio by cropping instead of stretching.
                GPUMp4Composer(path, videoFilePath)
                    .rotation(Rotation.fromInt(rotation))
                    .fillMode(FillMode.PRESERVE_ASPECT_CROP)
                    .listener(object : GPUMp4Composer.Listener {
                        override fun onCompleted() {
                            // Runs on the composer's callback thread, as do onCanceled and onFailed.
                            // Only the view updates below are posted to the UI thread.
                            exportMp4ToGallery(applicationContext, videoFilePath)
                            runOnUiThread {
                                findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                                val intent = Intent()
                                intent.data = Uri.fromFile(FileUtils.getFileByPath(videoFilePath))
                                setResult(RESULT_OK, intent)
                                finish()
                            }
                        }

                        // Hides the bar and re-enables confirm so the user can try again; no
                        // result is set.
                        override fun onCanceled() = runOnUiThread {
                            val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                            if (progressBar.visibility == View.VISIBLE) {
                                progressBar.visibility = View.GONE
                            }
                            findViewById<MyToolbar>(R.id.toolbar)
                                .findViewById<FrameLayout>(R.id.fl_my_toolbar_right_icon_container)
                                .isEnabled = true
                        }

                        // Handled the same way as a cancel; the exception is not used.
                        override fun onFailed(exception: Exception?) = runOnUiThread {
                            val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                            if (progressBar.visibility == View.VISIBLE) {
                                progressBar.visibility = View.GONE
                            }

                            findViewById<MyToolbar>(R.id.toolbar)
                                .findViewById<FrameLayout>(R.id.fl_my_toolbar_right_icon_container)
                                .isEnabled = true
                        }

                        // Progress arrives as a fraction; for example, 0.425 × 100 truncates to 42
                        // on the bar.
                        override fun onProgress(progress: Double) {
                            runOnUiThread {
                                val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                                if (progressBar.visibility == View.GONE) {
                                    progressBar.visibility = View.VISIBLE
                                    // The tap shows the bar and disables the confirm button too;
                                    // it is re-enabled on cancel or failure.
                                    findViewById<MyToolbar>(R.id.toolbar)
                                        .findViewById<FrameLayout>(R.id.fl_my_toolbar_right_icon_container)
                                        .isEnabled = false
                                }

                                findViewById<ProgressBar>(R.id.progress_bar).progress =
                                    (progress * 100).toInt()
                            }
                        }

                    }).start()
            }
    }

    /**
     * Adds a row to the external video table with the MIME type and the absolute path in DATA,
     * then broadcasts a media-scan request for the same file Uri.
     */
    fun exportMp4ToGallery(context: Context, filePath: String) {
        val values = ContentValues(2)
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        values.put(MediaStore.Video.Media.DATA, filePath)
        context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        // 最后通知图库更新
        context.sendBroadcast(
            Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://$filePath")
            )
        )
    }

    /**
     * Stops the player when the activity is torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<TextureVideoPlayer>(R.id.textureView).stop()
    }

    /**
     * Pauses only while playing. onPause usually paused it already, so the check skips a second
     * pause.
     */
    override fun onStop() {
        super.onStop()
        if (findViewById<TextureVideoPlayer>(R.id.textureView).isPlaying) {
            findViewById<TextureVideoPlayer>(R.id.textureView).pause()
        }
    }

    override fun onPause() {
        super.onPause()
        if (findViewById<TextureVideoPlayer>(R.id.textureView).isPlaying) {
            findViewById<TextureVideoPlayer>(R.id.textureView).pause()
        }
    }

    /**
     * onRestart follows only onStop, so playback resumes when the activity returns to the
     * foreground.
     */
    override fun onRestart() {
        super.onRestart()
        if (!findViewById<TextureVideoPlayer>(R.id.textureView).isPlaying) {
            findViewById<TextureVideoPlayer>(R.id.textureView).play()
        }
    }

    /**
     * Extracts frames on the IO dispatcher and adds each to the adapter on the main thread, then
     * sets the click-to-seek handler.
     */
    private fun initThumbs() {
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(this, Uri.parse(path))
        val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        // METADATA_KEY_DURATION is in milliseconds.
        val videoLength = Integer.parseInt(duration)

        // For example, 12500 ms gives 12 and 45000 ms gives 30.
        mThumbSelTime =
            if ((videoLength / 1000) > 30) {
                30
            } else {
                (videoLength / 1000)
            }
        var thumbInterval: Int
        var thumbnailCount: Int
        // Intervals are in microseconds, as getFrameAtTime expects. Outside the 29900–30299 ms
        // band the spacing is 3 s, so 45000 ms gives 45000 × 1000 / 3000000 = 15 frames at 0, 3,
        // …, 42 s.
        if (videoLength < 29900 || videoLength >= 30300) {
            thumbInterval = 3000000
            thumbnailCount = videoLength * 1000 / thumbInterval
        } else {
            // Inside the band there are always 10 frames; 30000 ms gives 3000 ms, which becomes
            // 3000000 µs.
            thumbInterval = videoLength / 10
            thumbnailCount = 10
            thumbInterval *= 1000
        }
        // Clears the list before the coroutine appends, so the strip holds only this video's
        // frames.
        adapter.data.clear()

        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                for (i in 0 until thumbnailCount) {
                    // OPTION_CLOSEST_SYNC takes the nearest sync frame, so a thumbnail can differ
                    // slightly from the requested time.
                    val bitmap = mmr.getFrameAtTime(
                        i * thumbInterval.toLong(),
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                    )
                    // Adapter changes touch views, so each frame is added on the main thread as
                    // soon as it is decoded.
                    withContext(Dispatchers.Main) {
                        adapter.addData(bitmap)
                    }
                }
                // Releases the retriever only after the loop, since every frame request uses it.
                mmr.release()
                log("总长：${adapter.data.size}")
            }
        }
        // Seeks with position × 3, which matches the 3-second spacing of the first branch; in the
        // ten-frame branch the spacing is videoLength / 10.
        adapter.setOnItemClickListener { _, _, position ->
            findViewById<TextureVideoPlayer>(R.id.textureView).seekTo(position * 3)
        }
    }

    /**
     * Binds each Bitmap into the item_thumb_iv image of an item_thumb row.
     */
    class ShotAdapter :
        BaseQuickAdapter<Bitmap, BaseViewHolder>(R.layout.item_thumb) {
        override fun convert(helper: BaseViewHolder, item: Bitmap) {
            helper.getView<ImageView>(R.id.item_thumb_iv).setImageBitmap(item)
        }
    }
}
