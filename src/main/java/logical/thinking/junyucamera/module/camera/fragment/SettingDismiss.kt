/*
 * A singleton dismiss listener with an empty callback, so closing the dialog runs nothing.
 */
package logical.thinking.junyucamera.module.camera.fragment

import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.OnDismissListener

internal object SettingDismiss : OnDismissListener {
    override fun onDismiss(dialog: DialogPlus?) {
    }

}
