// Stand-in for io.github.libxposed.service.XposedServiceHelper, which no reachable registry serves.
// The app registers listeners; the framework (here standin.framework.FrameworkHost) binds its
// service to them and tells them when it dies.
package io.github.libxposed.service

import java.util.concurrent.CopyOnWriteArrayList

object XposedServiceHelper {
    interface OnServiceListener {
        fun onServiceBind(service: XposedService)

        fun onServiceDied(service: XposedService)
    }

    private val listeners = CopyOnWriteArrayList<OnServiceListener>()

    @JvmStatic
    fun registerListener(listener: OnServiceListener) {
        listeners += listener
    }

    internal fun bind(service: XposedService) = listeners.forEach { it.onServiceBind(service) }

    internal fun died(service: XposedService) = listeners.forEach { it.onServiceDied(service) }
}
