/*
 * Runs as root inside app_process and finds apps that dumpsys mars lists as deeply sleeping but
 * whose package restrictions show a store reset. It can also put requested ones back into that
 * state. scan combines the two text sources, then RepairPackageManager checks each candidate
 * against live package-manager state. Success prints one SLEEPSTORE_RESULT JSON line, and any
 * exception exits with status 1, which the caller turns into an IOException.
 */
package net.renvezo.sleepstore

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Process
import android.util.Xml
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.Reader
import kotlin.system.exitProcess

internal object DeepSleepRepairMain {
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            // A non-root uid or an unsupported device throws here, so it ends in exit 1.
            check(Process.myUid() == 0 && DeepSleepRepair.supported)
            val mode = args[0]
            val user = args[1].toInt()
            check(user >= 0 && mode in setOf("scan", "repair"))
            val requested = args.drop(2).toSet()
            check(requested.all { it.matches(DeepSleepRepairPolicy.packageName) })

            // Maps each package name to its uid, holding only entries found in both sources.
            val candidates = scan(user)
            val packageManager = RepairPackageManager(user)
            // The repairable set is computed in both modes, so scan reports the same list that
            // repair acts on.
            val repairable = candidates.filter { (packageName, uid) ->
                packageManager.canRepair(packageName, uid)
            }
            val repaired = mutableListOf<String>()
            val failed = mutableListOf<String>()
            if (mode == "repair") {
                // Only names both repairable and requested are restored, in the map's iteration
                // order.
                repairable.forEach { (packageName, uid) ->
                    if (packageName in requested) {
                        // An exception inside restore is recorded as a failure instead of aborting
                        // the whole run.
                        if (runCatching { packageManager.restore(packageName, uid) }.getOrDefault(false)) {
                            repaired += packageName
                        } else {
                            failed += packageName
                        }
                    }
                }
            }
            // skipped counts requested names that are not repairable; e.g. requesting a and b with
            // only a repairable gives 1, and a scan always reports 0.
            println(
                "SLEEPSTORE_RESULT " + JSONObject()
                    .put("packages", JSONArray(repairable.keys.sorted()))
                    .put("repaired", JSONArray(repaired))
                    .put("failed", JSONArray(failed))
                    .put("skipped", if (mode == "repair") (requested - repairable.keys).size else 0),
            )
        } catch (error: Exception) {
            // Only the exception class name is printed, and it goes to stderr, which the caller
            // merges with stdout.
            System.err.println("SleepStore repair unavailable: ${error.javaClass.simpleName}")
            exitProcess(1)
        }
    }

    private fun scan(user: Int): Map<String, Int> {
        val mars = readCommand(arrayOf("/system/bin/dumpsys", "-t", "6", "activity", "mars")) { reader ->
            reader.readText()
        }
        // Output lacking both level markers fails the check, so a changed dumpsys format ends the
        // run instead of yielding an empty list.
        check("-curLv " in mars && "-maxLv " in mars)
        val sleeping = DeepSleepRepairPolicy.sleepingPackages(mars, user)
        // With no sleeping apps, the restrictions file is never read.
        if (sleeping.isEmpty()) return emptyMap()

        val restrictionsPath = "/data/system/users/$user/package-restrictions.xml"
        // abx2xml converts the binary XML to text and writes it to standard output, requested by
        // the "-" argument.
        return readCommand(
            arrayOf("/system/bin/abx2xml", restrictionsPath, "-"),
        ) { reader ->
            val parser = Xml.newPullParser()
            parser.setInput(reader)
            val result = mutableMapOf<String, Int>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Depth 2 selects pkg elements directly under the root element and skips nested
                // ones.
                if (parser.eventType == XmlPullParser.START_TAG &&
                    parser.depth == 2 &&
                    parser.name == "pkg"
                ) {
                    val packageName = parser.getAttributeValue(null, "name")
                    val uid = packageName?.let(sleeping::get)
                    if (uid != null && DeepSleepRepairPolicy.wasResetByStore(
                            parser.getAttributeValue(null, "enabled"),
                            parser.getAttributeValue(null, "enabledCaller"),
                            parser.getAttributeValue(null, "stopped"),
                        )
                    ) {
                        result[packageName] = uid
                    }
                }
            }
            result
        }
    }

    private fun <T> readCommand(
        command: Array<String>,
        read: (Reader) -> T,
    ): T {
        // stderr is discarded, and the reader consumes all stdout before waitFor runs.
        val process = ProcessBuilder(command.toList()).redirectError(File("/dev/null")).start()
        return try {
            val value = process.inputStream.bufferedReader().use(read)
            // A nonzero exit throws IllegalStateException, even though the output was already
            // read.
            check(process.waitFor() == 0)
            value
        } finally {
            process.destroy()
        }
    }

    /**
     * Reaches the package service binder and IPackageManager methods through reflection, acting
     * for the given user.
     */
    private class RepairPackageManager(private val user: Int) {
        private val managerInterface: Class<*> = Class.forName("android.content.pm.IPackageManager")
        private val binder = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
            .invoke(null, "package") as IBinder
        private val service = Class.forName("android.content.pm.IPackageManager\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, binder)
        private val getEnabled = managerInterface.getMethod(
            "getApplicationEnabledSetting",
            String::class.java,
            Int::class.javaPrimitiveType,
        )
        private val getApplicationInfo = managerInterface.getMethod(
            "getApplicationInfo",
            String::class.java,
            Long::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
        )
        private val setEnabled = managerInterface.getMethod(
            "setApplicationEnabledSetting",
            String::class.java,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            String::class.java,
        )
        private val isAutoDisabled = managerInterface.getMethod(
            "isPackageAutoDisabled",
            String::class.java,
            Int::class.javaPrimitiveType,
        )

        fun canRepair(packageName: String, uid: Int): Boolean {
            // MATCH_DISABLED_COMPONENTS lets info be returned for disabled packages too, while a
            // null result means the package cannot be repaired.
            val info = getApplicationInfo.invoke(service, packageName, PackageManager.MATCH_DISABLED_COMPONENTS.toLong(), user) as? ApplicationInfo
                ?: return false
            // Only stopped, non-system apps still in the default enabled state qualify.
            return info.uid == uid &&
                (info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0 &&
                (info.flags and ApplicationInfo.FLAG_STOPPED) != 0 &&
                getEnabled.invoke(service, packageName, user) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        }

        fun restore(packageName: String, uid: Int): Boolean {
            // State is checked again right before the write, since it may have changed since the
            // scan.
            if (!canRepair(packageName, uid)) return false
            // Sets DISABLED_UNTIL_USED with the caller name "auto_disabler", and success is judged
            // by isPackageAutoDisabled then reporting true.
            setEnabled.invoke(service, packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED, 0, user, "auto_disabler")
            return isAutoDisabled.invoke(service, packageName, user) == true
        }
    }
}
