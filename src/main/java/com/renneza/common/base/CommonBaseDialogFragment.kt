/*
 * Base dialog fragment that inflates resId as its content, applies a no-title style when styleId
 * is given, and sizes the dialog window to width by height, both matching the parent by default.
 * The size is set in onActivityCreated, once the dialog exists, and initView then runs for
 * subclass setup.
 */
package com.renneza.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

abstract class CommonBaseDialogFragment(
    private val resId: Int,
    private val width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    private val height: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    private val styleId: Int? = null
) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        styleId?.let { setStyle(STYLE_NO_TITLE, it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(resId, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog?.window?.setLayout(width, height)
        initView()
    }

    open fun initView() {
    }

}
