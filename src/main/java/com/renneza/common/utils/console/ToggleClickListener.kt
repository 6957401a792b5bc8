/*
 * Each click flips Console.open, then updates the list's visibility and registers or unregisters
 * the helper to match.
 */
package com.renneza.common.utils.console

import android.view.View

internal class ToggleClickListener(private val helper: ConsoleHelper) : View.OnClickListener {
    override fun onClick(view: View) {
        Console.open = !Console.open
        helper.updateVisible()
        if (Console.open) {
            helper.register()
        } else {
            helper.unregister()
        }
    }
}
