/*
 * Registers once per process for Xposed service bind and death callbacks, logging the app's
 * package with connection metadata. On bind, logging runs on a daemon serial worker created on
 * first use, so service properties are read off the callback thread.
 */
package net.renvezo.sleepstore

import android.content.Context
import android.util.Log
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.util.concurrent.atomic.AtomicBoolean

internal object FrameworkServiceConnection {
    private const val TAG = "OneUIModsBinder"
    private val registered = AtomicBoolean()
    private val worker by lazy { BackgroundExecutors.serial("XposedServiceMetadata", daemon = true) }

    fun register(context: Context) {
        // compareAndSet lets only the first caller register, even under concurrency, and later
        // calls return at once.
        if (!registered.compareAndSet(false, true)) return
        val packageName = context.packageName
        XposedServiceHelper.registerListener(object : XposedServiceHelper.OnServiceListener {
            override fun onServiceBind(service: XposedService) {
                worker.execute {
                    try {
                        Log.i(
                            TAG,
                            "CONNECTED $packageName api=${service.apiVersion} " +
                                "framework=${service.frameworkName} version=${service.frameworkVersionCode}",
                        )
                    } catch (error: RuntimeException) {
                        // A property read that throws RuntimeException is logged as unavailable
                        // instead of ending the task.
                        Log.w(TAG, "METADATA_UNAVAILABLE $packageName", error)
                    }
                }
            }

            override fun onServiceDied(service: XposedService) {
                Log.w(TAG, "DISCONNECTED $packageName")
            }
        })
    }
}
