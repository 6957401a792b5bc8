/*
 * Long toasts through ToastUtils that also pass the text to log; the debugToast variants only call
 * toString or do nothing.
 */
package com.renneza.common.ext

import com.blankj.utilcode.util.ToastUtils

fun <T> toast(t: T) {
    val str = t.toString()
    ToastUtils.showLong(str)
    log(str)
}

fun toast(text: String?) {
    ToastUtils.showLong(text)
    log(text)
}

/**
 * 调试用提示，当前不显示
 */
fun <T> debugToast(t: T) {
    t.toString()
}

fun debugToast(text: String?) {
}

@JvmName("toastText")
fun String.toast() = toast(this)

fun Throwable.debugToast() = debugToast(this)
