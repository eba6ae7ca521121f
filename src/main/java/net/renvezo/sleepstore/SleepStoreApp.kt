/*
 * Registers the framework service connection at startup, then applies dynamic colors where
 * supported.
 */
package net.renvezo.sleepstore

import android.app.Application
import com.google.android.material.color.DynamicColors

class SleepStoreApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FrameworkServiceConnection.register(this)
        DynamicColors.applyToActivitiesIfAvailable(this)
    }
}
