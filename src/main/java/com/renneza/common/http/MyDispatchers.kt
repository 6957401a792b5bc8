/*
 * Groups an IO context and a Main context in one object with a shared handler that prints the
 * stack trace and calls debugToast; the handler only sees exceptions left uncaught by root
 * coroutines such as launch.
 */
package com.renneza.common.http

import com.renneza.common.ext.debugToast
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

object MyDispatchers {

    private val exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        throwable.printStackTrace()
        debugToast(throwable.toString())
    }

    /**
     * 异常[CEH]得知并处理
     */
    val errorIOContext: CoroutineContext = exceptionHandler + Dispatchers.IO
    val errorMainContext: CoroutineContext = exceptionHandler + Dispatchers.Main
}
