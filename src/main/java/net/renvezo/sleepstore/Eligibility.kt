package net.renvezo.sleepstore

import android.content.pm.PackageManager

object Eligibility {
    /**
     * Both must hold; COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED alone, or the auto-disabled
     * flag alone, does not count as deep sleep.
     */
    @JvmStatic
    fun isDeepSleeping(state: Int, samsungAutoDisabled: Boolean): Boolean =
        state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED && samsungAutoDisabled
}
