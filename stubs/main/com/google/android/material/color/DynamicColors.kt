// Stand-in for com.google.android.material.color.DynamicColors (Material Components), which no
// reachable registry serves: only the call that SleepStoreApp makes. From Android 12 (API 31) on,
// each activity gets the platform's dynamic accent overlay before it is created.
package com.google.android.material.color

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle

object DynamicColors {
    @JvmStatic
    fun applyToActivitiesIfAvailable(application: Application) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
                activity.theme.applyStyle(android.R.style.ThemeOverlay_DeviceDefault_Accent_DayNight, true)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
