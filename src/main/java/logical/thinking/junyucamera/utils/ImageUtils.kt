/*
 * Saves bitmaps as JPEG and asks the media scanner to index saved JPEG images and MP4 videos.
 */
package logical.thinking.junyucamera.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import java.io.File
import java.io.FileOutputStream

object ImageUtils {

    /** 视频加入相册 */
    fun addVideoToAlbum(context: Context, file: File?) {
        file ?: return
        MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf("video/mp4"), null)
    }

    /** 以 JPEG 保存图片 */
    fun saveImageToSD(context: Context?, path: String, bitmap: Bitmap?, quality: Int) {
        bitmap ?: return
        // Missing parent folders are created, an existing file at path is overwritten, and
        // FileOutputStream throws if the file cannot be opened.
        File(path).parentFile?.mkdirs()
        // use closes the stream even if compress throws.
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    /** 图片加入相册 */
    fun addPathToAlbum(context: Context?, path: String) {
        context ?: return
        MediaScannerConnection.scanFile(context, arrayOf(path), arrayOf("image/jpeg"), null)
    }
}
