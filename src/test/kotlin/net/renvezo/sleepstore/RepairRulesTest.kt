/*
 * Plain unit tests of the rules behind repair and deep-sleep detection; they need no Robolectric.
 * entry builds one line in the format that sleepingPackages parses, varying only the uid, the
 * package and curLv.
 */
package net.renvezo.sleepstore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RepairRulesTest {
    /**
     * curLv defaults to 4 and maxLv is fixed at 4; every other field is constant.
     */
    private fun entry(uid: Int, pkg: String, level: Int = 4) =
        "  -DR 1-DD T-Uid $uid(-)-curLv $level-maxLv 4-FAS Y/idle 3d-Pkg $pkg"

    @Test
    fun sleepingPackagesKeepsThisUsersDeepSleepingApps() {
        val mars = listOf(
            entry(10123, "com.example.sleeping"),
            entry(1010124, "com.example.work"),
            entry(1000, "com.example.system"),
            entry(10125, "com.example.light", level = 3),
            entry(10126, STORE),
            entry(10127, "com.sec.android.app.samsungapps"),
            entry(10128, BuildConfig.APPLICATION_ID),
        ).joinToString("\n")
        // For user 0 the expected map keeps only 10123: the 1010124 app, uid 1000, the curLv 3
        // app, both store packages and this app itself are all absent.
        assertEquals(mapOf("com.example.sleeping" to 10123), DeepSleepRepairPolicy.sleepingPackages(mars, 0))
        // 1010124 / 100000 = 10, so that uid belongs to user 10, and it is the only app kept for
        // that user.
        assertEquals(mapOf("com.example.work" to 1010124), DeepSleepRepairPolicy.sleepingPackages(mars, 10))
    }

    @Test
    fun wasResetByStoreNeedsDefaultStateAStoreAndAStoppedApp() {
        // Both the null state and "0" count, and either store package counts, as long as the third
        // argument is not null.
        assertTrue(DeepSleepRepairPolicy.wasResetByStore(null, STORE, "true"))
        assertTrue(DeepSleepRepairPolicy.wasResetByStore("0", "com.sec.android.app.samsungapps", "true"))
        // State "4", an installer that is not a store, or a null third argument each rule out a
        // reset.
        assertFalse(DeepSleepRepairPolicy.wasResetByStore("4", STORE, "true"))
        assertFalse(DeepSleepRepairPolicy.wasResetByStore(null, "com.android.settings", "true"))
        assertFalse(DeepSleepRepairPolicy.wasResetByStore(null, STORE, null))
    }

    @Test
    fun deepSleepNeedsState4AndTheAutoDisabledMark() {
        // Only state 4 together with the auto-disabled mark counts as deep sleep.
        assertTrue(Eligibility.isDeepSleeping(4, true))
        assertFalse(Eligibility.isDeepSleeping(4, false))
        assertFalse(Eligibility.isDeepSleeping(2, true))
    }
}
