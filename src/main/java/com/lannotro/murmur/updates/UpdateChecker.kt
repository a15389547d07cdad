/*
 * Checks remote release feeds for a newer version and records what it finds in settings.
 * checkForUpdate runs only when update checks are enabled and the last successful check is at
 * least a day old, then defers to fetchLatestRelease, which stores the fetched release and the
 * check time. The updates flow is derived from settings and shows the stored update only while
 * checks are enabled, it is newer than currentVersion and it is not the dismissed version.
 * Versions are compared numerically, part by part.
 */
package com.lannotro.murmur.updates

import com.lannotro.murmur.settings.Settings
import com.lannotro.murmur.settings.SettingsRepository
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class UpdateChecker(
    private val fetchFeed: suspend (url: String) -> String,
    private val urls: List<String>,
    val currentVersion: String,
    private val platformKey: String,
    private val settingsStore: SettingsRepository,
    private val currentTimeProvider: () -> Long
) {
    val updates: Flow<KnownUpdate?> = settingsStore.settings.map {
        it.knownUpdate?.takeIf { u ->
            it.checkForUpdates &&
                    isNewer(u.version, currentVersion) &&
                    u.version != it.dismissedUpdate
        }
    }

    suspend fun checkForUpdate(): CheckResult? {
        val settings = settingsStore.settings.value
        if (!settings.checkForUpdates) return null

        // Skip the check if the last one happened less than a day ago.
        val last = settings.lastUpdateCheckAt
        // A negative difference, such as last = 1000 and now = 500 after a clock change, is
        // outside the range, so the check proceeds.
        if (last != null && (currentTimeProvider() - last) in 0L until ONE_DAY_MS) return null

        return fetchLatestRelease()
    }

    suspend fun fetchLatestRelease(): CheckResult {
        // URLs are tried in order and the first feed that downloads and parses wins; cancellation
        // is rethrown so the calling coroutine can still be cancelled.
        val feed = urls.firstNotNullOfOrNull {
            try {
                json.decodeFromString(ReleaseFeed.serializer(), fetchFeed(it))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                null
            }
        } ?: return CheckResult.Failed

        // The platform-specific download wins over the general page; with neither, nothing is
        // saved.
        val downloadUrl = feed.downloads[platformKey] ?: feed.page ?: return CheckResult.Failed

        val update = KnownUpdate(
            feed.version,
            downloadUrl,
            feed.notes?.takeIf { notes -> notes.isNotBlank() },
            feed.files[platformKey],
        )

        // This runs even for an older release, but never after a failure, so a failed fetch leaves
        // lastUpdateCheckAt unchanged.
        settingsStore.updateSettings { copyWithUpdate(update, it) }

        return if (isNewer(feed.version, currentVersion)) {
            CheckResult.Available(update)
        } else {
            CheckResult.UpToDate
        }
    }

    /**
     * Only this exact version string is hidden, so a later release shows again.
     */
    suspend fun dismissUpdate(version: String) {
        settingsStore.updateSettings { copyWithDismissed(version, it) }
    }

    private fun copyWithUpdate(
        update: KnownUpdate,
        settings: Settings
    ): Settings {
        return settings.copy(
            lastUpdateCheckAt = currentTimeProvider(),
            knownUpdate = update
        )
    }

    private fun copyWithDismissed(
        version: String,
        settings: Settings
    ): Settings {
        return settings.copy(dismissedUpdate = version)
    }

    sealed interface CheckResult {
        data class Available(val update: KnownUpdate) : CheckResult
        data object UpToDate : CheckResult
        data object Failed : CheckResult
    }

    companion object {
        private const val ONE_DAY_MS = 24 * 60 * 60 * 1000L
        /**
         * Unknown feed fields are ignored instead of failing decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Returns `true` if [candidate] is strictly newer than [current].
         * Unparseable versions of either argument always return `false`.
         */
        fun isNewer(candidate: String, current: String): Boolean {
            val c = parseVersion(candidate) ?: return false
            val cur = parseVersion(current) ?: return false
            // The shorter version is padded with zeros: "1.2" vs "1.2.0" is not newer, "1.10" vs
            // "1.9" is newer because 10 > 9.
            for (i in 0 until max(c.size, cur.size)) {
                val cv = c.getOrElse(i) { 0 }
                val curV = cur.getOrElse(i) { 0 }
                if (cv != curV) return cv > curV
            }
            return false
        }

        /** Parses a dot-separated numeric version, tolerating a leading `v`. */
        private fun parseVersion(version: String): List<Int>? {
            val parts = version
                .trim()
                .removePrefix("v")
                .split(".")
                .map { it.toIntOrNull() ?: return null }
            return parts.ifEmpty { null }
        }
    }
}
