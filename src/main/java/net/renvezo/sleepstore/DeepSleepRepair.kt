/*
 * Launches DeepSleepRepairMain as root through su and app_process, using this APK as the class
 * path, and parses the JSON it prints. Null packages runs a scan, while a list runs a repair
 * limited to those names.
 */
package net.renvezo.sleepstore

import android.content.Context
import android.os.Build
import android.os.Process
import org.json.JSONObject
import java.io.IOException

internal object DeepSleepRepair {
    val supported: Boolean
        get() = Build.VERSION.SDK_INT == 37 && Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    fun run(context: Context, packages: List<String>? = null): JSONObject {
        check(supported)
        // The Android user id comes from the per-user uid range; e.g. uid 1010123 gives user 10.
        val user = Process.myUid() / 100000
        val base = context.applicationInfo.sourceDir
        val arguments = listOf(if (packages == null) "scan" else "repair", user.toString()) + packages.orEmpty()
        check(packages.orEmpty().all { it.matches(DeepSleepRepairPolicy.packageName) })
        // The inner timeout stops app_process after 28 seconds and kills it 2 seconds later, while
        // the outer 35-second limit also bounds su.
        val command = "CLASSPATH=${quote(base)} exec /system/bin/timeout -k 2 28 " +
            "/system/bin/app_process /system/bin ${DeepSleepRepairMain::class.java.name} ${arguments.joinToString(" ")}"
        val process = ProcessBuilder(
            "/system/bin/timeout",
            "-k",
            "2",
            "35",
            "su",
            "-c",
            command,
        ).redirectErrorStream(true).start()
        try {
            process.outputStream.close()
            // Only the last marker line is used, so other text on the merged output stream is
            // ignored.
            val resultLine = process.inputStream.bufferedReader().useLines { lines ->
                lines.lastOrNull { it.startsWith("SLEEPSTORE_RESULT ") }
            }
            if (process.waitFor() != 0 || resultLine == null) throw IOException("Root repair unavailable")
            return JSONObject(resultLine.removePrefix("SLEEPSTORE_RESULT "))
        } finally {
            process.destroy()
        }
    }

    private fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
