// Stand-in for a Samsung phone, a device that is not rebuilt; it runs on Robolectric and is
// compiled with the tests. boot() makes the device report the manufacturer samsung and hands out,
// through a shadow of AppGlobals.getPackageManager, a package service that is Robolectric's
// IPackageManager plus Samsung's auto-disable calls. The service keeps per package the enabled
// state and the auto-disabled mark; the store's reads of it come from Robolectric's package manager,
// whose installed ApplicationInfo is kept in agreement with that state, as on a phone.
package standin.device

import android.app.ActivityThread
import android.app.AppGlobals
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ParceledListSlice
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild

object SamsungPhone {
    @Volatile
    var packageService: PackageService? = null
        private set

    fun boot(): PackageService {
        ShadowBuild.setManufacturer("samsung")
        return PackageService(ActivityThread.getPackageManager()).also { packageService = it }
    }

    fun install(packageName: String, uid: Int) = shadowOf(manager()).installPackage(
        PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                this.uid = uid
                enabled = true
            }
        },
    )

    private fun manager() = RuntimeEnvironment.getApplication().packageManager

    class PackageService internal constructor(robolectric: IPackageManager) : IPackageManager by robolectric {
        private val states = ConcurrentHashMap<String, Int>()
        private val autoDisabled: MutableSet<String> = ConcurrentHashMap.newKeySet()

        override fun getApplicationEnabledSetting(packageName: String, userId: Int): Int =
            states[packageName] ?: PackageManager.COMPONENT_ENABLED_STATE_DEFAULT

        override fun setApplicationEnabledSetting(packageName: String, newState: Int, flags: Int, userId: Int, callingPackage: String?) {
            states[packageName] = newState
            // Samsung's auto-disabler marks the apps it puts in deep sleep; any other set clears the mark.
            if (newState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED && callingPackage == "auto_disabler") {
                autoDisabled += packageName
            } else {
                autoDisabled -= packageName
            }
            manager().setApplicationEnabledSetting(packageName, newState, flags)
            shadowOf(manager()).getInternalMutablePackageInfo(packageName).applicationInfo!!.apply {
                enabled = newState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                    newState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                enabledSetting = newState
            }
        }

        fun isPackageAutoDisabled(packageName: String, userId: Int): Boolean = packageName in autoDisabled

        override fun getPackageInfo(packageName: String, flags: Long, userId: Int): PackageInfo? =
            runCatching { manager().getPackageInfo(packageName, flags.toInt()) }.getOrNull()

        override fun getInstalledPackages(flags: Long, userId: Int) =
            ParceledListSlice(manager().getInstalledPackages(flags.toInt()))
    }

    @Implements(AppGlobals::class, isInAndroidSdk = false)
    class ShadowAppGlobals {
        companion object {
            @JvmStatic
            @Implementation
            fun getPackageManager(): IPackageManager = packageService ?: ActivityThread.getPackageManager()
        }
    }
}
