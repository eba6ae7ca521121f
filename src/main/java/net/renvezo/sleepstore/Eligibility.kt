package net.renvezo.sleepstore

object Eligibility {
    /**
     * Both must hold; state 4 alone, or the auto-disabled flag alone, does not count as deep
     * sleep.
     */
    @JvmStatic
    fun isDeepSleeping(state: Int, samsungAutoDisabled: Boolean): Boolean =
        state == 4 && samsungAutoDisabled
}
