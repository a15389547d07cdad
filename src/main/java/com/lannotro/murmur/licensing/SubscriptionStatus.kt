package com.lannotro.murmur.licensing

/**
 * Why a subscription no longer unlocks recording, each with the message shown to the user.
 */
enum class SubscriptionStatus(val message: String) {
    /** The subscription has ended. */
    ENDED("Your Murmur Monthly subscription has ended. Subscribe again or enter another license key to record and transcribe. Your meetings, notes and exports stay here."),

    /** The subscription could not be confirmed with the store. */
    UNCONFIRMED("Murmur hasn't been able to confirm your subscription with the store for 30 days. Connect to the internet and check again. Your meetings, notes and exports stay here."),
}
