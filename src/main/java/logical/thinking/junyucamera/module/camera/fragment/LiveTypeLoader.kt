/*
 * Fetches the live stream categories and lets the user pick one from a list dialog. The chosen
 * category's typeId is then passed to openLive.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.view.Gravity
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ListHolder
import com.renneza.common.ext.toast
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.LiveType

suspend fun USBCameraFragment.loadLiveTypes() {
    val response = HttpService.LIVE.getLiveTypeList()
    // A null or empty list shows a toast and returns, so the adapter never gets an empty list.
    if (response.data.isNullOrEmpty()) {
        toast("没有直播分类")
        return
    }
    // If the fragment has no context, nothing is shown and the fetched list is dropped.
    context?.let {
        val dialog = DialogPlus.newDialog(it).setGravity(Gravity.CENTER)
            .setAdapter(USBCameraFragment.LiveTypeAdapter(it, response.data as ArrayList<LiveType>))
            .setOnItemClickListener { dialog, item, view, position ->
                dialog.dismiss()
                // A null typeId is passed as an empty string.
                openLive((response.data as ArrayList<LiveType>)[position].typeId ?: "", dialog)
            }
            .setPadding(8, 8, 8, 8)
            .setOnDismissListener { }
            .setContentHolder(ListHolder())
            .create()
        dialog.show()
    }
}
