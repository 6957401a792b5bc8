/*
 * A dialog fragment that inflates a chosen layout, applies an optional style without a title bar,
 * sizes its window to wrap its content, and passes its lifecycle steps to an optional listener.
 * With the default layout, it also wires the cancel and confirm buttons so that each calls the
 * listener and then dismisses the dialog. The listener methods log by default. The two show
 * overloads choose the fragment manager that hosts the dialog: the activity's, or a fragment's
 * child manager.
 */
package com.renneza.common.base

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.renneza.common.R
import com.renneza.common.ext.findViewById

/**
 * A custom resId gets no button wiring; a null styleId keeps the default dialog theme.
 */
open class EasyDialogFragment(
    private val resId: Int = R.layout.common_easy_dialog,
    private val styleId: Int? = R.style.EasyDialogStyle
) : DialogFragment() {

    /**
     * Not saved with the fragment, so after recreation it stays null until it is set again.
     */
    var listener: EasyDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        styleId?.let {  // 将style的xml路径config给当前样式
            setStyle(STYLE_NO_TITLE, it)   // 可设置没有TitleBar + 样式通过上面it控制
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(resId, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window exists by now, because the dialog is built before the view; WRAP_CONTENT
        // stops it from taking the theme's default width.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        listener?.onActivityCreated()

        // The button ids belong to the default layout, and the find calls return null elsewhere,
        // so the wiring is tied to it.
        if (resId == R.layout.common_easy_dialog) {
            findViewById<TextView>(R.id.common_easy_dialog_cancel)
                ?.setOnClickListener {
                    listener?.onCancelClicked()
                    // The listener runs before dismiss, so it still sees the dialog shown; dismiss
                    // then triggers onDismiss but not onCancel.
                    dismiss()
                }
            findViewById<TextView>(R.id.common_easy_dialog_confirm)
                ?.setOnClickListener {
                    listener?.onConfirmClicked()
                    // Confirm follows the same order: notify first, then close.
                    dismiss()
                }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        listener?.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        // Fires when the dialog is closed by the back key or an outside touch, not by the buttons,
        // which call dismiss.
        super.onCancel(dialog)
        listener?.onCancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // As in the bottom-sheet version, the listener is told before the dialog is built.
        listener?.onCreateDialog()
        return super.onCreateDialog(savedInstanceState)
    }

    fun show(activity: AppCompatActivity) {
        // The tag is null, so the dialog can later be found by its id or instance but not by its
        // tag.
        show(activity.supportFragmentManager, null)
    }

    fun show(fragment: Fragment) {
        // Using the child manager ties the dialog to this fragment's lifecycle instead of the
        // activity's.
        show(fragment.childFragmentManager, null)
    }

    interface EasyDialogListener {

        fun onActivityCreated() = logLifecycle("onActivityCreated")
        fun onDestroy() = logLifecycle("onDestroy")     // 销毁Dialog
        fun onDismiss() = logLifecycle("onDismiss")     // Dialog消失
        fun onCancel() = logLifecycle("onCancel")       // Dialog取消
        fun onCreateDialog() = logLifecycle("onCreateDialog")

        fun onCancelClicked() = logLifecycle("onCancelClicked")     // 点击取消
        fun onConfirmClicked() = logLifecycle("onConfirmClicked")   // 点击确定

        private fun logLifecycle(text: String) {
            Log.d(TAG, text)
        }
    }

    companion object {
        private const val TAG = "EasyDialogFragment的生命周期"
    }
}
