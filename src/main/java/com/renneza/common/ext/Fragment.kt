/*
 * Finds a view in the fragment's root view, returning null while the fragment has no view.
 */
package com.renneza.common.ext

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

fun <T : View> Fragment.findViewById(@IdRes id: Int) : T? = this.view?.findViewById(id)
