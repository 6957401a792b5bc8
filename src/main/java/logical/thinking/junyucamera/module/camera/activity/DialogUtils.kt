/*
 * Builds a one-line input dialog. Confirm takes the text through trimText and blocks empty input
 * with a toast. Otherwise it passes the text and the dialog to the caller, then dismisses the
 * dialog.
 */
package logical.thinking.junyucamera.module.camera.activity

import android.app.Dialog
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.renneza.common.ext.toast
import com.renneza.common.ext.trimText
import logical.thinking.junyucamera.R

object DialogUtils {

    // 输入一行
    fun showOneInputDialog(
        context: Context,
        defaultText: String? = null,
        hintText: String? = null,
        onConfirm: (String, Dialog) -> Unit
    ) {
        val dialog = Dialog(context, R.style.EasyDialogStyle)
        dialog.setContentView(R.layout.dialog_setting_one_input)

        val etInput: EditText = dialog.findViewById(R.id.et_input)
        val tvCancel: TextView = dialog.findViewById(R.id.tv_cancel)
        val tvConfirm: TextView = dialog.findViewById(R.id.tv_confirm)

        // Hint and default text are set only when given; otherwise the layout keeps its own
        // values.
        hintText?.let { etInput.hint = it }

        tvCancel.setOnClickListener { dialog.dismiss() }

        defaultText?.let {
            etInput.setText(it)
        }
        tvConfirm.setOnClickListener {
            val inputStr = etInput.trimText()
            if (inputStr.isEmpty()) {
                toast("输入不能为空")
                return@setOnClickListener
            }
            // onConfirm runs before dismiss, so the caller still gets the open dialog.
            onConfirm(inputStr, dialog)
            dialog.dismiss()
        }
        dialog.show()
    }

}
