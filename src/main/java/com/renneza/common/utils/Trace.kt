/*
 * Timing markers keyed by a class's simple name or by any other value's toString; the string
 * overloads these delegate to do nothing, and end always returns false.
 */
package com.renneza.common.utils

object Trace {
    private const val TAG = "耗时"
    private val map = hashMapOf<String, Long>()
    private var lastName = ""

    fun <T> begin(t: T, remember: Boolean = false) {
        val name 
                = if (t is Class<*>) t.simpleName 
                else t.toString()
        begin(name, remember)
    }

    fun <T> end(t: T) : Boolean {
        val name
                = if (t is Class<*>) t.simpleName
                else t.toString()
        return end(name)
    }

    // 空实现
    fun begin(name: String, remember: Boolean = false) {
    }

    // 空实现，始终返回 false
    fun end(name: String = lastName) : Boolean {
        return false
    }
}
