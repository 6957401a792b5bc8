/*
 * Browsing starts at the external storage root through chained dialogs. Each pick rebuilds the
 * dialog for the new dir, and the chosen path goes to PickPathEvent.
 */
package logical.thinking.junyucamera.utils

import android.app.Activity
import android.app.AlertDialog
import android.os.Environment
import java.io.File

/**
 * 文件夹选择对话框：点击子文件夹进入，".." 返回上级，"选择" 选定当前文件夹
 */
class FolderFilePicker(private val activity: Activity, private val event: PickPathEvent) {

    interface PickPathEvent {
        fun onPickEvent(s: String)
    }

    private var dir: File = Environment.getExternalStorageDirectory()

    fun show() {
        // listFiles returns null for an unreadable dir; orEmpty then leaves only the ".." row.
        val folders = dir.listFiles { f -> f.isDirectory && !f.isHidden }.orEmpty().sortedBy { it.name }
        // Row 0 is "..", so folder rows are offset by one; at the root, parentFile is null and dir
        // stays where it is.
        AlertDialog.Builder(activity)
            .setTitle(dir.path)
            .setItems((listOf("..") + folders.map { it.name }).toTypedArray()) { _, which ->
                dir = if (which == 0) dir.parentFile ?: dir else folders[which - 1]
                // Each pick opens a fresh dialog, and dir keeps its value in the instance between
                // them.
                show()
            }
            .setPositiveButton("选择") { _, _ -> event.onPickEvent(dir.path) }
            .setNegativeButton("取消", null)
            .show()
    }
}
