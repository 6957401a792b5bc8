/*
 * Shared helpers: a click extension that ignores repeat clicks on one view for a second by holding
 * its identity hash in limitSet until clickHandler removes it, plus nine random sample strings, a
 * null-to-zero Int and a logging entry point.
 */
package com.renneza.common.ext

import android.os.Handler
import android.view.View
import java.util.UUID

const val TAG = "调试"
const val TAG_NETWORK = "网络请求"

val limitSet: MutableSet<Int> = mutableSetOf()

/**
 * The no-argument Handler binds to the Looper of the thread that first loads this file, so that
 * thread must have one, such as the main thread.
 */
val clickHandler = Handler()

fun getFakeData(): List<String> {
    val data: MutableList<String> = mutableListOf()
    repeat(9) {
        data.add(UUID.randomUUID().toString().substring(startIndex = 0, endIndex = 5))
    }
    return data
}

fun Int?.orZero() = this ?: 0

/**
 * 点击后 1 秒内忽略同一 View 的重复点击
 */
fun View.click(onClick: () -> Unit) {
    setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Identity hash, so views that override hashCode are still told apart.
                    val hashCode = System.identityHashCode(this@click)
                    if (limitSet.contains(hashCode)) return
                    limitSet.add(hashCode)
                    clickHandler.postDelayed(object : Runnable {
                        override fun run() {
                            limitSet.remove(hashCode)
                        }
                    }, 1000)
                    // The release is posted before onClick runs, so a callback that throws still
                    // frees the view after 1000 ms.
                    onClick()
                }
            }
    )
}

/**
 * 日志输出已关闭
 */
fun log(msg: String?, tag: String = TAG) {
}

fun String?.log() = log(this)
