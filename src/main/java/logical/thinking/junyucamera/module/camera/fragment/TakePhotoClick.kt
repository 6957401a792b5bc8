/*
 * Click listener that calls the fragment's takePhoto only while a preview runs, behind the shared
 * 1000 ms debounce keyed on the target's identity hash; TakePhotoClickReset frees the key.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast

class TakePhotoClick(val target: View, val fragment: USBCameraFragment): View.OnClickListener {

    /**
     * Repeat clicks on the target are ignored for 1000 ms after an accepted one.
     */
    override fun onClick(view: View?) {
        System.identityHashCode(target).let {
            if (limitSet.contains(it)) {

                return
            }

            limitSet.add(it)
        }

        // Posted before the preview check, so the toast branch also releases the key.
        clickHandler.postDelayed(TakePhotoClickReset(System.identityHashCode(target)), 1000)


        // A photo is taken only while previewing; otherwise only a toast appears.
        if (RtpService.isPreview()) {
            fragment.takePhoto()

        } else {
            "请连接摄像头".toast()
        }
    }


}
