/*
 * Toggles the console container between the normal and enlarged ConstraintSets, animating the
 * change with a delayed transition.
 */
package com.renneza.common.utils.console

import android.os.Build
import android.transition.TransitionManager
import android.view.View

internal class EnlargeClickListener(private val helper: ConsoleHelper) : View.OnClickListener {
    override fun onClick(view: View) {
        // Below API 19 nothing happens and enlarge is not flipped, so the layout stays as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (helper.enlarge) {
                TransitionManager.beginDelayedTransition(helper.container)
                helper.start.applyTo(helper.container)
            } else {
                TransitionManager.beginDelayedTransition(helper.container)
                helper.end.applyTo(helper.container)
            }
            helper.enlarge = !helper.enlarge
        }
    }
}
