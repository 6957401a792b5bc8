/*
 * Two coroutine contexts share one exception handler that prints the stack trace and passes the
 * message to debugToast; one runs on the IO dispatcher, the other on Main.
 */
package com.renneza.common.http

import com.renneza.common.ext.debugToast
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

private val exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    throwable.printStackTrace()
    debugToast(throwable.toString())
}

/**
 * 异常[CEH]得知并处理
 */
val errorIOContext: CoroutineContext = exceptionHandler + Dispatchers.IO
val errorMainContext: CoroutineContext = exceptionHandler + Dispatchers.Main
