/*
 * Parses dumpsys mars text into a map of this user's sleeping app packages to uids, and tests
 * package-restrictions attributes for a store reset.
 */
package net.renvezo.sleepstore

internal object DeepSleepRepairPolicy {
    val packageName = Regex("""[A-Za-z][A-Za-z0-9_]*(?:\.[A-Za-z0-9_]+)+""")

    private val SLEEP_ENTRY =
        Regex("""-DR\s+([12])-DD T-Uid\s+(\d+)\(-\)-curLv 4-maxLv 4-FAS Y/.*?-Pkg ([\w.]+)$""")
    private val STORES = setOf("com.android.vending", "com.sec.android.app.samsungapps")

    fun sleepingPackages(mars: String, user: Int): Map<String, Int> = mars.lineSequence()
        .mapNotNull { line ->
            val match = SLEEP_ENTRY.find(line.trimEnd()) ?: return@mapNotNull null
            val uid = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
            // Keeps this user's app uids only; e.g. 1010123 passes for user 10, while 1001000
            // fails for being below 10000 within its range.
            if (uid / 100000 != user || uid % 100000 < 10000) return@mapNotNull null
            val packageName = match.groupValues[3]
            if (!packageName.matches(this.packageName) ||
                packageName in STORES ||
                packageName == "net.renvezo.sleepstore"
            ) {
                return@mapNotNull null
            }
            packageName to uid
        }
        .toMap()

    /**
     * A missing enabled attribute counts like "0", and the store must also be the recorded caller.
     */
    fun wasResetByStore(enabled: String?, enabledCaller: String?, stopped: String?): Boolean =
        (enabled == null || enabled == "0") &&
            enabledCaller in STORES &&
            stopped == "true"
}
