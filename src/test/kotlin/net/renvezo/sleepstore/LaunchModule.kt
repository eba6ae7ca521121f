/*
 * Prints what a store process sees with the module loaded. It boots the phone, starts the host for
 * STORE, and then calls ApplicationPackageManager methods through host.call, so the installed
 * hooks apply to each read and to the enable request. The order matters: the host must be started
 * before any host.call, and attachStore comes last because the diagnostics file is written only by
 * the check that it starts.
 */
package net.renvezo.sleepstore

import android.app.ApplicationPackageManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.device.SamsungPhone
import standin.framework.FrameworkHost

/** Runs the module in a store process on the stand-in phone: `mvn -q test -Dtest=LaunchModule`. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SamsungPhone.ShadowAppGlobals::class])
class LaunchModule {
    @Test
    fun launch() {
        val phone = bootPhone()
        val host = FrameworkHost(javaClass.classLoader!!).start(STORE)
        val manager = RuntimeEnvironment.getApplication().packageManager
        // The methods are looked up reflectively because host.call takes a Method and runs it
        // through any hooks on that method.
        val type = ApplicationPackageManager::class.java
        val int = Int::class.javaPrimitiveType
        val info = type.getDeclaredMethod("getApplicationInfo", String::class.java, int)
        val state = type.getDeclaredMethod("getApplicationEnabledSetting", String::class.java)
        listOf(SLEEPING, DISABLED, NORMAL).forEach { pkg ->
            val application = host.call(info, manager, pkg, 0) as ApplicationInfo
            println("store reads $pkg: enabled=${application.enabled} state=${host.call(state, manager, pkg)}")
        }
        // Asks, as the store would, to set SLEEPING to COMPONENT_ENABLED_STATE_ENABLED, with flags
        // 0.
        host.call(type.getDeclaredMethod("setApplicationEnabledSetting", String::class.java, int, int), manager, SLEEPING, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        // Reads the phone service directly, not through host.call, so it prints the stored state
        // rather than the hooked view of it.
        println("after the store's enable request, $SLEEPING has state ${phone.getApplicationEnabledSetting(SLEEPING, 0)}")
        val context = host.attachStore()
        // The host prints the module's log lines as they come.
        println("sleepstore-diagnostics.json: " + File(context.filesDir, "sleepstore-diagnostics.json").readText())
    }
}
