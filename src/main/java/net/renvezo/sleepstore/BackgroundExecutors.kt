/*
 * Builds single-thread executors whose one named worker runs queued tasks in submission order and
 * exits after idleMillis without work, restarting when needed.
 */
package net.renvezo.sleepstore

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object BackgroundExecutors {
    fun serial(name: String, daemon: Boolean = false, idleMillis: Long = 30_000): ThreadPoolExecutor =
        ThreadPoolExecutor(1, 1, idleMillis, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) { runnable ->
            Thread(runnable, name).apply { isDaemon = daemon }
        }.apply { allowCoreThreadTimeOut(true) }
}
