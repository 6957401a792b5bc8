/*
 * Runs an action, then prints its elapsed wall-clock milliseconds to stdout.
 */
package com.renneza.common.utils

object Time {

    fun watch(action: () -> Unit) {
        val start = System.currentTimeMillis()
        action()
        println("${System.currentTimeMillis() - start}ms")
    }
}
