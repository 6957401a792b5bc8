/*
 * Composite view that inflates a text-plus-spinner layout into itself and takes its first label
 * from the pb_text XML attribute. startLoading and stopLoading post the spinner's visibility and
 * the isLoading flag to the UI thread, so they may be called from background threads; the context
 * must be an Activity or the cast throws.
 */
package com.renneza.common.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.renneza.common.R

class ProgressButton : FrameLayout {

    private var textView: TextView
    private var progressBar: ProgressBar

    var isLoading: Boolean = false

    /**
     * Only this XML constructor exists, so the view can be inflated from a layout but not built in
     * code from a bare Context.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.common_progress_button, this)
        textView = view.findViewById(R.id.pb_text)
        progressBar = view.findViewById(R.id.pb_progress)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton)
        val text = typedArray.getString(R.styleable.ProgressButton_pb_text)
        text?.let {
            textView.text = text
        }
        typedArray.recycle()

    }

    fun startLoading() {
        (context as Activity).runOnUiThread {
            progressBar.visibility = View.VISIBLE
            isLoading = true
        }
    }

    fun stopLoading() {
        (context as Activity).runOnUiThread {
            progressBar.visibility = View.GONE
            isLoading = false
        }
    }

    fun setText(content: String?) {
        textView.text = content
    }
}
