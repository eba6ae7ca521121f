/*
 * Describes the supported app stores. Each store is a group of alternative package names paired by
 * index with a label resource, and `installedPackage` picks the first name in a group that is
 * installed.
 */
package net.renvezo.sleepstore

import android.content.Context
import android.content.pm.PackageManager

object Targets {
    /**
     * The names in each group are tried in order. For index 3, the first name wins if both
     * variants are installed.
     */
    @JvmField
    val PACKAGES = arrayOf(
        arrayOf("com.android.vending"),
        arrayOf("com.sec.android.app.samsungapps"),
        arrayOf("com.aurora.store"),
        arrayOf("dev.imranr.obtainium", "dev.imranr.obtainium.fdroid"),
        arrayOf("org.fdroid.fdroid", "org.fdroid.basic"),
        arrayOf("com.looker.droidify"),
        arrayOf("com.machiav3lli.fdroid"),
        arrayOf("cm.aptoide.pt"),
        arrayOf("com.apkpure.aegon"),
        arrayOf("com.uptodown"),
        arrayOf("com.huawei.appmarket"),
        arrayOf("com.xiaomi.mipicks"),
        arrayOf("com.taptap.global", "com.taptap"),
        arrayOf("ru.vk.store"),
        arrayOf("com.amazon.venezia"),
        arrayOf("com.apkmirror.helper.prod")
    )

    /**
     * Must keep the same length (16) and order as `PACKAGES`, because `LABELS[i]` names
     * `PACKAGES[i]`.
     */
    @JvmField
    val LABELS = intArrayOf(
        R.string.play_store,
        R.string.galaxy_store,
        R.string.aurora_store,
        R.string.obtainium,
        R.string.fdroid,
        R.string.droidify,
        R.string.neo_store,
        R.string.aptoide,
        R.string.apkpure,
        R.string.uptodown,
        R.string.appgallery,
        R.string.getapps,
        R.string.taptap,
        R.string.rustore,
        R.string.amazon_appstore,
        R.string.apkmirror
    )

    @JvmStatic
    fun installedPackage(context: Context, index: Int): String? {
        // An index outside 0 to 15 throws `ArrayIndexOutOfBoundsException`.
        for (packageName in PACKAGES[index]) {
            try {
                // Flags of 0 only test whether the package exists. A missing package throws
                // `NameNotFoundException`, and the loop moves on to the next name.
                context.packageManager.getPackageInfo(packageName, 0)
                return packageName
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        // Null means no package name in the group was found.
        return null
    }
}
