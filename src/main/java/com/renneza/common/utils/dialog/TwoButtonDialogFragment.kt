package com.renneza.common.utils.dialog

import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.renneza.common.R
import com.renneza.common.base.CommonBaseDialogFragment

class TwoButtonDialogFragment(private val contentText: String? = null, private val leftText: String? = null, private val rightText: String? = null, private val listener: Listener)
    : CommonBaseDialogFragment(R.layout.common_dialog_two_button, width = SizeUtils.dp2px(270f), height = SizeUtils.dp2px(160f)) {

    /**
     * The views come from requireView(), which throws if the fragment has no view yet.
     */
    override fun initView() {
        requireView().findViewById<TextView>(R.id.dialog_two_button_content).apply {
            // A null string leaves the TextView empty.
            text = contentText
        }
        requireView().findViewById<TextView>(R.id.dialog_two_button_left).apply {
            text = leftText
        }
        requireView().findViewById<TextView>(R.id.dialog_two_button_right).apply {
            text = rightText
        }

        requireView().findViewById<TextView>(R.id.dialog_two_button_left).apply {
            // Clicks only notify the listener. Nothing in this class dismisses the dialog.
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
        // This runs after super.onDestroyView(), every time the fragment's view is torn down.
        listener.onDestroyView()
    }

    /**
     * Every method has an empty default, so callers override only the ones they need.
     */
    interface Listener {
        fun onLeftButtonClick() {}
        fun onRightButtonClick() {}
        fun onDestroyView() {}
    }
}
