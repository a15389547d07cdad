package com.lannotro.murmur.licensing

/**
 * Persistence the license feature needs.
 */
interface LicenseStorage {
    /**
     * Unlike getCachedLicense, this return type is non-null.
     */
    fun loadLicenseText(keychainService: String): String

    /** The cached value, or null when there is none. */
    fun getCachedLicense(): TrialMarks?

    /** Replaces the cached value. */
    fun saveCachedLicense(trialMarks: TrialMarks)
}
