package com.lannotro.murmur.licensing

/**
 * Only TrialEnded and Lapsed make isActive false; Lapsed still keeps the licence.
 */
sealed interface LicenseState {
    data class Trial(val daysLeft: Int) : LicenseState
    data object TrialEnded : LicenseState
    data class Licensed(val license: License, val subscription: Boolean = false) : LicenseState
    data class Lapsed(val license: License, val reason: SubscriptionStatus) : LicenseState

    /** True when the app should work in full: during a trial and with a valid licence. */
    val isActive: Boolean get() = this !is TrialEnded && this !is Lapsed
}
