/*
 * Click listener that dismisses a bottom sheet dialog and drops repeat clicks for one second. The
 * guard is the identity hash of clickView, kept in the shared limitSet.
 */
package logical.thinking.junyucamera.module.community.activity

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet

class OpenChildCommentDialogDismissListener(
    private val clickView: View,
    private val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Ignore repeated clicks on the same view until the remover runs
        val identityHash = System.identityHashCode(clickView)
        if (limitSet.contains(identityHash)) {
            return
        }
        limitSet.add(identityHash)
        // OpenChildCommentDialogDismissRemover runs after 1000 ms and removes the hash, so the
        // next click gets through.
        clickHandler.postDelayed(OpenChildCommentDialogDismissRemover(identityHash), 1000L)
        dialog.dismiss()
    }
}
