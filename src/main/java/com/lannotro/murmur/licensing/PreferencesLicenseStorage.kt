/*
 * Keeps the trial marks as two long values under a Preferences node, and gives the SHA-256 check
 * text for stored licence text. The marks read back as null until a start time has been saved; the
 * last-seen time falls back to the start time.
 */
package com.lannotro.murmur.licensing

import java.security.MessageDigest
import java.util.prefs.Preferences

/**
 * The [LicenseStorage] in the user's own store, as a keychain keeps it: the trial marks under
 * [node] of the JDK's per-user preferences, outside the data folder and apart from the settings,
 * so neither a new data folder nor clearing one of the two stores restarts the trial.
 */
class PreferencesLicenseStorage(
    private val node: Preferences = Preferences.userRoot().node("com/lannotro/murmur"),
) : LicenseStorage {

    /**
     * The check line under a stored activation: the SHA-256 of its text, in hex. It catches an
     * edited or cut licence file; it is no secret.
     */
    override fun loadLicenseText(keychainService: String): String =
        MessageDigest.getInstance("SHA-256").digest(keychainService.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Null when no marks are stored yet. */
    override fun getCachedLicense(): TrialMarks? {
        // -1 is the default for a missing key, so a missing or negative start time means no marks
        // have been stored.
        val startedAt = node.getLong(STARTED_AT, -1).takeIf { it >= 0 } ?: return null
        // When only the start time is stored, the last-seen time equals it.
        return TrialMarks(startedAt, node.getLong(LAST_SEEN_AT, startedAt))
    }

    override fun saveCachedLicense(trialMarks: TrialMarks) {
        node.putLong(STARTED_AT, trialMarks.startedAt)
        node.putLong(LAST_SEEN_AT, trialMarks.lastSeenAt)
        // flush writes both values to the backing store at once, instead of whenever the
        // Preferences API chooses.
        node.flush()
    }

    private companion object {
        const val STARTED_AT = "trialStartedAt"
        const val LAST_SEEN_AT = "trialLastSeenAt"
    }
}
