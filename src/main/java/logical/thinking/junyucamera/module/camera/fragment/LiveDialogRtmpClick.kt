/*
 * Counterpart to the HTTP listener for the RTMP option: the first click in the lock window sets
 * the shared isRtmp flag to true and closes the dialog, leaving isHttp untouched.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import com.orhanobut.dialogplus.DialogPlus
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import kotlin.jvm.internal.Ref.BooleanRef

internal class LiveDialogRtmpClick(
    private val thisClick: View,
    private val dialog: DialogPlus,
    private val isHttp: BooleanRef,
    private val isRtmp: BooleanRef
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Ignore repeated clicks on the same view within one second
        val identityHashCode = System.identityHashCode(thisClick)
        if (limitSet.contains(identityHashCode)) {
            return
        }
        limitSet.add(identityHashCode)
        // The delayed task gets the same key that was just added to limitSet, so it refers to this
        // entry.
        clickHandler.postDelayed(LiveDialogClickRelease(identityHashCode), 1000L)
        isRtmp.element = true
        dialog.dismiss()
    }

}
