/*
 * Checks, requests and evaluates runtime permissions. The activity forwards its
 * onRequestPermissionsResult here and gets back one all-granted flag through Callback.
 */
package logical.thinking.junyucamera.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {

    interface Callback {
        fun afterRequestPermission(requestCode: Int, isAllGranted: Boolean)
    }

    fun checkPermissions(activity: Activity, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    fun confirmPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, permissions, requestCode)

    /**
     * An empty grantResults, as from an interrupted request, reports false.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray, callback: Callback) =
        callback.afterRequestPermission(
            requestCode, grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        )
}
