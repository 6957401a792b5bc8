/*
 * Shows bottom-sheet pickers that hand a tap to the TakePhoto library's album or camera pick, with
 * optional cropping, or to caller-supplied video callbacks. It also records video and reads a
 * recorded video's file path back from the result Intent. Camera capture writes to a fresh
 * timestamped file under external storage. Whenever cropping is requested, getCropOptions also
 * switches on compression for that same TakePhoto instance before it builds the crop options.
 * takeVideo starts recording with startActivityForResult, and the Intent the activity gets back is
 * what parseVideoData reads.
 */
package com.renneza.common.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renneza.common.R
import com.renneza.common.ext.log

import java.io.File

import org.devio.takephoto.app.TakePhoto
import org.devio.takephoto.compress.CompressConfig
import org.devio.takephoto.model.CropOptions

object PhotoUtils {

    /**
     * 选取图片的弹窗
     * 包含打开相册和拍照两种方式
     * @param crop 是否裁剪图片
     * @param count 选择的照片数量 默认为1
     */
    fun showPhotoDialog(context: Context, takePhoto: TakePhoto, crop: Boolean = false, count: Int = 1) {
        val dialog = BottomSheetDialog(context).apply {
            setContentView(R.layout.common_dialog_select_photo)

            // If the layout lacks this view, the safe call skips the listener; the sheet is
            // dismissed only after the pick has been started.
            findViewById<LinearLayout>(R.id.common_dialog_album)?.setOnClickListener {
                if (crop)
                    takePhoto.onPickMultipleWithCrop(count, getCropOptions(takePhoto))
                else
                    takePhoto.onPickMultiple(count)
                dismiss()
            }
            findViewById<LinearLayout>(R.id.common_dialog_take_photo)?.setOnClickListener {
                getPhotoByCamera(takePhoto, crop)
                dismiss()
            }
        }
        dialog.show()
    }


    /**
     * Unlike showPhotoDialog, the album choice here never crops, so crop only affects the camera
     * choice; the two video choices just run the given lambdas and then dismiss the sheet.
     */
    fun showPhotoVideoDialog(context: Context, takePhoto: TakePhoto, crop: Boolean = false, count: Int = 1, video: () -> Unit, album: () -> Unit) {
        val dialog = BottomSheetDialog(context).apply {
            setContentView(R.layout.common_dialog_select_photo1)

            findViewById<LinearLayout>(R.id.common_dialog_album)?.setOnClickListener {
                takePhoto.onPickMultiple(count)
                dismiss()
            }
            findViewById<LinearLayout>(R.id.common_dialog_take_photo)?.setOnClickListener {
                getPhotoByCamera(takePhoto, crop)
                dismiss()
            }

            findViewById<LinearLayout>(R.id.common_dialog_take_video)?.setOnClickListener {
                video()
                dismiss()
            }

            findViewById<LinearLayout>(R.id.common_dialog_take_video_album)?.setOnClickListener {
                album()
                dismiss()
            }
        }
        dialog.show()
    }

    private fun getPhotoByAlbum(takePhoto: TakePhoto, crop: Boolean = false) {
        if (crop)
            takePhoto.onPickMultipleWithCrop(1, getCropOptions(takePhoto))
        else
            takePhoto.onPickMultiple(1)
    }

    private fun getPhotoByCamera(takePhoto: TakePhoto, crop: Boolean = false) {
        // Each capture is named from the current millisecond, e.g. 1234.jpg inside a temp folder
        // of external storage, so successive captures get distinct files; a missing folder is
        // created first.
        val file = File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg")
        if (file.parentFile?.exists() == false) {
            file.parentFile?.mkdirs()
        }
        val imageUri = Uri.fromFile(file)
        if (crop)
            takePhoto.onPickFromCaptureWithCrop(imageUri, getCropOptions(takePhoto))
        else
            takePhoto.onPickFromCapture(imageUri)
    }

    /**
     * Besides building crop options, this enables compression on takePhoto (max size 102400, max
     * pixel 800, enableReserveRaw false), so every crop path also compresses; an aspect of 800:800
     * reduces to a 1:1 square crop.
     */
    fun getCropOptions(takePhoto: TakePhoto): CropOptions {
        takePhoto.onEnableCompress(CompressConfig.Builder().setMaxSize(102400).setMaxPixel(800).enableReserveRaw(false).create(), false)
        return CropOptions.Builder().apply {
            setAspectX(800)
            setAspectY(800)
            setWithOwnCrop(false)
        }.create()
    }

    fun takeVideo(activity: Activity, requestCode: Int) {
        // Calls StrictMode.disableDeathOnFileUriExposure by reflection; any failure, such as the
        // method not existing, is printed and ignored so recording still starts.
        try {
            StrictMode::class.java.getMethod("disableDeathOnFileUriExposure").invoke(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // EXTRA_DURATION_LIMIT is in seconds, so the limit set below stops recording at 15
        // seconds; the result comes back to the activity under requestCode.
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        //设置视频品质
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
        //设置视频录制的最长时间
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Returns null when the Intent carries no Uri, when the query gives no cursor or when reading
     * fails; otherwise it returns the DATA column of the first row.
     */
    fun parseVideoData(context: Context, data: Intent): String? {
        var videoPath: String? = null
        val videoUri = data.data
        val projection = arrayOf(MediaStore.Video.Media.DATA)
        var cursor: Cursor? = null
        if (null != videoUri) {
            cursor = context.contentResolver.query(videoUri, projection, null, null, null)
            if (cursor != null) {
                try {
                    // On an empty cursor the read below throws and the catch leaves videoPath
                    // null; finally closes the cursor in every case.
                    cursor.moveToFirst()
                    videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
                    log("videoPath: $videoPath")
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    cursor.close()
                }
            }
        }
        return videoPath
    }
}
