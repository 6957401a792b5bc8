/*
 * A bottom-sheet dialog fragment that inflates a layout whose id is stored in its arguments. Each
 * lifecycle step it overrides is passed to an optional listener, whose methods by default only
 * write a debug log.
 */
package com.renneza.common.base

import android.util.Log
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * 从底部弹出的通用对话框,生命周期通过listener回调
 */
class EasyBottomSheetDialogFragment(resId: Int = 0): BottomSheetDialogFragment() {

    // The layout is kept in the arguments, so a fragment made again after recreation inflates it too.
    init {
        // The default id 0 is not a layout, so callers must pass a real resource id for inflation
        // to work.
        arguments = Bundle().apply { putInt("resId", resId) }
    }

    /**
     * The listener is not in the arguments, so a fragment recreated by the system has none and
     * sends no callbacks until one is set again.
     */
    var listener: EasyBottomSheetDialogListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requireArguments throws if the arguments are gone, for example after a caller replaces
        // them with null.
        return inflater.inflate(requireArguments().getInt("resId"), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listener?.onActivityCreated()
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
        super.onCancel(dialog)
        listener?.onCancel()
    }

    /**
     * The listener is told before the base class builds the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        listener?.onCreateDialog()
        return super.onCreateDialog(savedInstanceState)
    }

    /**
     * Every method has a default body, so an implementer overrides only the events it cares about.
     */
    interface EasyBottomSheetDialogListener {

        fun onActivityCreated() = logLifecycle("onActivityCreated")
        fun onDestroy() = logLifecycle("onDestroy")
        fun onDismiss() = logLifecycle("onDismiss")
        fun onCancel() = logLifecycle("onCancel")
        fun onCreateDialog() = logLifecycle("onCreateDialog")

        /**
         * Kotlin allows private functions with bodies in interfaces; implementers cannot call or
         * override this one.
         */
        private fun logLifecycle(text: String) {
            Log.d(TAG, text)
        }
    }

    companion object {
        private const val TAG = "EasyBottomSheetDialogFragment的生命周期"
    }
}
