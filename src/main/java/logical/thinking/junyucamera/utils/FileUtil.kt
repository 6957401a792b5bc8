/*
 * Maps a storage-access tree URI to a file-system path.
 */
package logical.thinking.junyucamera.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

object FileUtil {

    /** 文件夹选择器返回的 tree uri 转为路径，如 primary:DCIM -> /storage/emulated/0/DCIM */
    fun getFullPathFromTreeUri(uri: Uri, context: Context): String? {
        val parts = DocumentsContract.getTreeDocumentId(uri).split(":")
        val volume = if (parts[0] == "primary") Environment.getExternalStorageDirectory().path else "/storage/${parts[0]}"
        // A tree id of "primary:" splits into "primary" and an empty part, which gives just the
        // external storage root.
        return if (parts.size > 1 && parts[1].isNotEmpty()) "$volume/${parts[1]}" else volume
    }
}
