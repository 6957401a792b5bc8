/*
 * Shows a TwoButtonDialogFragment built from the optional texts and listener, but only when the
 * context is an AppCompatActivity; any other context shows nothing.
 */
package com.renneza.common.utils.dialog

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

object DialogUtils {
    fun showTwoButtonsDialog(context: Context, contentText: String? = null, leftText: String? = null, rightText: String? = null, listener: TwoButtonDialogFragment.Listener) {
        (context as? AppCompatActivity)?.let { activity ->
            val fragment = TwoButtonDialogFragment(contentText, leftText, rightText, listener)
            fragment.show(activity.supportFragmentManager, null)
        }
    }
}
