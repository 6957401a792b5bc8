/*
 * An activity base that plugs the TakePhoto library into the activity lifecycle. The TakePhoto
 * instance is wrapped by TakePhotoInvocationHandler, which calls invoke on this activity to check
 * permissions before a photo method runs. When that check returns WAIT, the call's InvokeParam is
 * kept so that onRequestPermissionsResult can hand it to PermissionManager along with this
 * activity as the result listener. onCreate, onSaveInstanceState and onActivityResult pass their
 * data to TakePhoto so its state and results survive.
 */
package com.renneza.common.base

import android.content.Intent
import android.os.Bundle

import org.devio.takephoto.app.TakePhoto
import org.devio.takephoto.app.TakePhotoImpl
import org.devio.takephoto.model.InvokeParam
import org.devio.takephoto.model.TContextWrap
import org.devio.takephoto.permission.InvokeListener
import org.devio.takephoto.permission.PermissionManager
import org.devio.takephoto.permission.TakePhotoInvocationHandler

abstract class CommonPhotoActivity(resId: Int) : CommonBaseActivity(resId),
    TakePhoto.TakeResultListener, InvokeListener {

    private var invokeParam: InvokeParam? = null

    /**
     * Built on first access, which onCreate triggers; the proxy sends this activity both the take
     * results and the permission checks.
     */
    val takePhoto: TakePhoto by lazy {
        TakePhotoInvocationHandler.of(this).bind(TakePhotoImpl(this, this)) as TakePhoto
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // TakePhoto restores its saved state before the base class's onCreate runs.
        takePhoto.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        takePhoto.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Camera and gallery results reach TakePhoto first, then the base class.
        takePhoto.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val type = PermissionManager.onRequestPermissionsResult(
            requestCode, permissions, grantResults
        )
        // invokeParam is null until a WAIT result (and after recreation); results of other requests
        // come back as NOT_NEED and leave it unused.
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this)
    }

    /**
     * A null argument throws at the !!; only a WAIT result replaces the stored parameter, and
     * other results leave the old one.
     */
    override fun invoke(invokeParam: InvokeParam?): PermissionManager.TPermissionType {
        val type = PermissionManager.checkPermission(
            TContextWrap.of(this),
            invokeParam!!.method
        )
        if (PermissionManager.TPermissionType.WAIT == type) {
            this.invokeParam = invokeParam
        }
        return type
    }
}
