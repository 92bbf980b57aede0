package com.moengage.example

import android.app.Application
import com.moengage.core.MoEngage

/** The example app: initialises the SDK from its resources (res/values/moengage.xml). */
class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        MoEngage.initialiseDefaultInstance(this)
    }
}
