/*
 * Two-button dialog of fixed dp size that forwards left and right clicks and view destruction to a
 * Listener. The constructor stores the three texts in a Bundle of arguments, and initView reads
 * them back into the content, left and right TextViews before wiring the click handlers.
 * onDestroyView tells the listener after the base cleanup has run.
 */
package com.renneza.common.utils.dialog

import android.os.Bundle
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.renneza.common.R
import com.renneza.common.base.CommonBaseDialogFragment

/**
 * Every Listener method has an empty default body, so this empty object lets the dialog be built
 * with no callbacks at all.
 */
class TwoButtonDialogFragment(contentText: String? = null, leftText: String? = null, rightText: String? = null, private val listener: Listener = object : Listener {})
    : CommonBaseDialogFragment(R.layout.common_dialog_two_button, width = SizeUtils.dp2px(270f), height = SizeUtils.dp2px(160f)) {

    // The texts are kept in the arguments, so a dialog made again after recreation shows them too;
    // its listener is then the empty default.
    init {
        arguments = Bundle().apply {
            putString("contentText", contentText)
            putString("leftText", leftText)
            putString("rightText", rightText)
        }
    }

    override fun initView() {
        requireView().findViewById<TextView>(R.id.dialog_two_button_content).apply {
            // A missing key yields null, which leaves the TextView empty and drops any text the
            // layout set.
            text = arguments?.getString("contentText")
        }
        requireView().findViewById<TextView>(R.id.dialog_two_button_left).apply {
            text = arguments?.getString("leftText")
        }
        requireView().findViewById<TextView>(R.id.dialog_two_button_right).apply {
            text = arguments?.getString("rightText")
        }

        requireView().findViewById<TextView>(R.id.dialog_two_button_left).apply {
            setOnClickListener {
                listener.onLeftButtonClick()
            }
        }
        requireView().findViewById<TextView>(R.id.dialog_two_button_right).apply {
            setOnClickListener {
                listener.onRightButtonClick()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listener.onDestroyView()
    }

    interface Listener {
        fun onLeftButtonClick() {}
        fun onRightButtonClick() {}
        fun onDestroyView() {}
    }
}
