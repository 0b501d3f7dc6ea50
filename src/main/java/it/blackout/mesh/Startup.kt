package it.blackout.mesh

import android.app.Application

/** Lets [Wipe] finish when the process starts. */
class Startup : Application() {
    override fun onCreate() {
        super.onCreate()
        Wipe.finish(this)
    }
}
