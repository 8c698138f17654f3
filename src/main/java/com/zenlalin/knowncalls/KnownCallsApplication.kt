package com.zenlalin.knowncalls

import android.app.Application

import kotlinx.coroutines.MainScope

class KnownCallsApplication : Application() {

    /**
     * AppContainer instance used by the rest of classes to obtain dependencies
     */
    lateinit var appContainer: AppContainer

    override fun onCreate() {
        super.onCreate()

        // Created in onCreate so that it exists before any activity reads it, because reading a
        // lateinit earlier throws.
        appContainer = AppContainer()
    }

    inner class AppContainer {

        // Scope that lives for the application's lifetime
        private val applicationScope = MainScope()

    }
}
