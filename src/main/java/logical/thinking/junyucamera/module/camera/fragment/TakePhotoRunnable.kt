package logical.thinking.junyucamera.module.camera.fragment

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.pedro.encoder.input.gl.render.filters.NoFilterRender
import com.pedro.rtplibrary.view.TakePhotoCallback
import com.renneza.common.ext.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.utils.ImageUtils
import logical.thinking.junyucamera.utils.load

/**
 * Takes a photo from the USB camera, saves it and shows it as the preview.
 */
internal class TakePhotoRunnable(
    private val fragment: USBCameraFragment,
    private val time: Boolean,
    private val path: String,
    private val name: String,
    private val resultPath: String
) : Runnable {
    override fun run() {
        // If usb or its glInterface is null, no photo is taken and the callback never runs.
        RtpService.usb?.glInterface?.takePhoto(object : TakePhotoCallback {
            override fun onTakePhoto(bitmap: Bitmap?) {
                if (time) {
                    // clear the filter in slot 2 once the photo has been taken
                    RtpService.usb?.glInterface?.setFilter(RtpService.FILTER_TEST, NoFilterRender())
                }
                toast("保存路径:$path$name")
                // The album entry is added only after the file is written at quality 100.
                ImageUtils.saveImageToSD(fragment.context, resultPath, bitmap, 100)
                ImageUtils.addPathToAlbum(fragment.context, resultPath)
                // UI updates go through the fragment's lifecycleScope and run on the main
                // dispatcher.
                fragment.lifecycleScope.launch {
                    withContext(Dispatchers.Main) {
                        fragment.previewPath = resultPath
                        // The thumbnail is skipped when the fragment view no longer exists.
                        fragment.view?.findViewById<ImageView>(R.id.iv_preview)
                            ?.load(resultPath, 0, true, false)
                    }
                }
            }
        })
    }

}
