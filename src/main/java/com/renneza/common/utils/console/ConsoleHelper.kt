/*
 * Drives the console panel: the listener feeds messages to the adapter on the UI thread,
 * updateVisible follows Console.open, and two ConstraintSets hold the normal and enlarged layouts
 * for the click listeners.
 */
package com.renneza.common.utils.console

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.renneza.common.R

class ConsoleHelper(parent: ViewGroup) {

    private lateinit var activity: Activity
    internal lateinit var container: ConstraintLayout
    private lateinit var consoleRecyclerView: RecyclerView
    private lateinit var consoleAdapter: ConsoleAdapter
    internal var enlarge = false
    /**
     * Normal layout, cloned from the container on first use.
     */
    internal val start: ConstraintSet by lazy {
        ConstraintSet().apply {
            clone(container)
        }
    }
    internal val end: ConstraintSet by lazy {
        ConstraintSet().apply {
            clone(container)
            // Touching start here makes it clone the container before end is ever applied, so
            // start keeps the unenlarged layout.
            start

            // Pins the list's top 50dp below the parent top; with MATCH_CONSTRAINT height it then
            // stretches between its constraints.
            connect(
                R.id.common_rv_console,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP,
                SizeUtils.dp2px(50f)
            )
            constrainHeight(R.id.common_rv_console, ConstraintSet.MATCH_CONSTRAINT)
        }
    }
    private val listener = object : ConsoleListener {
        override fun notifyAdd(msg: ConsoleMessage) {
            activity.runOnUiThread {
                // Newest message goes first, and the list scrolls to it.
                consoleAdapter.addData(0, msg)
                consoleRecyclerView.scrollToPosition(0)
            }
        }

        override fun notifyAddAll(msgs: List<ConsoleMessage>) {
            activity.runOnUiThread {
                // Replaces the whole list rather than appending.
                consoleAdapter.data.clear()
                consoleAdapter.addData(msgs)
                consoleRecyclerView.scrollToPosition(0)
            }
        }
    }

    internal fun updateVisible() {
        if (Console.open) {
            consoleRecyclerView.visibility = View.VISIBLE
        } else {
            consoleRecyclerView.visibility = View.GONE
        }
    }

    fun register() {
    }

    fun unregister() {
    }
}
