/*
 * Visibility and trimmed-text helpers for views; hidden views use GONE and free their layout
 * space.
 */
package com.renneza.common.ext

import android.view.View
import android.widget.TextView

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun TextView.trimText(): String = text.toString().trim()

@JvmName("trimTextOf")
fun trimText(view: TextView): String = view.trimText()
