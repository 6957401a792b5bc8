/*
 * Click listener that starts the fragment's recording() only while a preview runs and usb is not
 * streaming, with a toast for each refused case. Clicks share the 1000 ms limitSet debounce,
 * released by RecordClickReset.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast

class RecordClick(val target: View, val fragment: USBCameraFragment): View.OnClickListener {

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

        // Posted before either check, so refused clicks also release the key after 1000 ms.
        clickHandler.postDelayed(RecordClickReset(System.identityHashCode(target)), 1000)

        if (RtpService.isPreview()) {
            // Recording is refused while usb is streaming; a null usb counts as not streaming.
            if (RtpService.usb?.isStreaming == true) {
                "请先停止直播".toast()
            } else {
                fragment.recording()
            }
        } else {
            "请连接摄像头".toast()
        }
    }
}
