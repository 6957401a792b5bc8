/*
 * A fragment base that logs onCreate, onStart, onStop and onDestroy, each after the super call.
 * The logs are tagged with the simple name of the runtime class, so each subclass shows up under
 * its own name.
 */
package com.renneza.common.base

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.renneza.common.ext.log

abstract class LogFragment : Fragment() {

    /*** TAG */
    val name: String = this::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("$name, onCreate()")
    }

    override fun onStart() {
        super.onStart()
        log("$name, onStart()")
    }

    override fun onStop() {
        super.onStop()
        log("$name, onStop()")
    }

    override fun onDestroy() {
        super.onDestroy()
        log("$name, onDestroy()")
    }
}
