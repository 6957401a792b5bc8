/*
 * Handles the HTTP choice in a two-option live dialog: the first click in the lock window sets the
 * shared isHttp flag to true and closes the dialog, so code holding the same BooleanRef can read
 * the choice.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.View
import com.orhanobut.dialogplus.DialogPlus
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import kotlin.jvm.internal.Ref.BooleanRef

internal class LiveDialogHttpClick(
    private val thisClick: View,
    private val dialog: DialogPlus,
    private val isHttp: BooleanRef,
    private val isRtmp: BooleanRef
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // Ignore repeated clicks on the same view within one second
        val identityHashCode = System.identityHashCode(thisClick)
        if (limitSet.contains(identityHashCode)) {
            return
        }
        limitSet.add(identityHashCode)
        clickHandler.postDelayed(
            LiveDialogClickRelease(identityHashCode),
            1000L
        )
        // The flag is set before dismiss() so any dismiss handling already sees it.
        isHttp.element = true
        dialog.dismiss()
    }

}
