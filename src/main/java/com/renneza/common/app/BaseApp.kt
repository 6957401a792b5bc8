/*
 * Holds the Application passed to init; reading app before init throws.
 */
package com.renneza.common.app

import android.app.Application

object BaseApp {

    lateinit var app: Application

    fun init(application: Application) {
        app = application
    }

}
