/*
 * Tracks whether the app runs as a trial, under a signed offline key or under a server-checked
 * store subscription, and publishes the result through a state flow. refresh loads settings and
 * cached usage marks, settles on the earliest trial start and the latest seen time, then reads the
 * license file to derive activation and license before recomputing state. activate, check and
 * deactivate change the activation through the server or the local verifier, write or delete the
 * file, and then call refreshState. Until refresh runs, license and activation stay null and the
 * state is a full trial.
 */
package com.lannotro.murmur.licensing

import com.lannotro.murmur.settings.SettingsRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.Json

class LicenseManager2(
    private val licenseFile: Path,
    private val settings: SettingsRepository,
    private val verifier: SignatureVerifier2?,
    private val clock: () -> Long,
    val token: Checkout? = null,
    private val server: LicenseManager? = null,
    private val trialDays: Int = 14,
    private val revokedKeys: Set<String> = DEFAULT_REVOKED_KEYS,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val fileSystem: FileSystem = SystemFileSystem,
    private val usageTracker: LicenseStorage? = null
) {

    private var license: License? = null
    private var activation: StoreActivation? = null
    private var lastCheckedAt: Long? = null
    /**
     * Latest time seen from the clock, settings or cache; currentTime never returns less than
     * this, so moving the clock back does not extend a trial or a confirmation window.
     */
    private var highWaterMark: Long = 0L
    private val mutableState = MutableStateFlow<LicenseState>(LicenseState.Trial(trialDays))

    /**
     * Only subscription activations expose a time here; a one-off activation or no activation
     * gives null.
     */
    val expiresAt: Long? get() = activation?.takeUnless { !it.subscription }?.confirmedAt
    val tokenValue: String? get() = token?.buyUrl

    val state: StateFlow<LicenseState> = mutableState.asStateFlow()

    fun needsConfirmation(): Boolean {
        val a = activation?.takeUnless { !it.subscription } ?: return false
        // True for an ended subscription, a confirmation stamped more than one day ahead of the
        // clock, or one at least 7 days (604,800,000 ms) old by currentTime.
        return a.ended ||
               (a.confirmedAt ?: 0L) > clock() + 86_400_000L ||
               currentTime() - (a.confirmedAt ?: 0L) >= 604_800_000L
    }

    suspend fun refresh() {
        settings.loadSettings()
        val now = clock()
        val cached = usageTracker?.getCachedLicense()
        // Takes the later of the cached and stored last-seen times, so clearing one store does not
        // roll the mark back.
        highWaterMark = maxOf(cached?.lastSeenAt ?: 0L, settings.settings.value.lastSeenAt ?: 0L)
        // The trial start is the earliest known start, capped at now; settings 1000, cache 800 and
        // now 900 give 800. With neither start known, the trial starts now.
        lastCheckedAt = listOfNotNull(settings.settings.value.trialStartedAt, cached?.startedAt)
            .minOrNull()?.coerceAtMost(now) ?: now

        if (settings.settings.value.trialStartedAt != lastCheckedAt ||
            (settings.settings.value.lastSeenAt ?: 0L) < highWaterMark) {
            settings.updateSettings {
                it.copy(
                    trialStartedAt = lastCheckedAt,
                    lastSeenAt = maxOf(highWaterMark, it.lastSeenAt ?: 0L)
                )
            }
        }

        // Forces a cache write when there is no cache or its start differs, so both stores end up
        // with the same start.
        recordUsage(now, force = cached == null || cached.startedAt != lastCheckedAt)

        val text = withContext(dispatcher) {
            if (fileSystem.exists(licenseFile)) {
                fileSystem.source(licenseFile).buffered().use { it.readString() }
            } else null
        }
        activation = text?.let(::parseActivation)
        // A parsed store activation wins; otherwise the file text is checked as an offline key,
        // and a refused key leaves license null.
        license = activation?.toLicense() ?: text?.let { validate(it) as? LicenseVerdict.Accepted }?.license
        refreshState()
    }

    private fun recordUsage(now: Long, force: Boolean) {
        // Returns unless time moved past the mark or the write is forced. The cache is written
        // only when forced or when the clock jumped at least an hour past the old mark.
        if (now <= highWaterMark && !force) return
        val jump = now - highWaterMark
        highWaterMark = maxOf(highWaterMark, now)
        if (force || jump >= 3_600_000L) {
            usageTracker?.saveCachedLicense(
                TrialMarks(
                    startedAt = lastCheckedAt ?: now,
                    lastSeenAt = highWaterMark
                )
            )
        }
    }

    private fun currentTime() = maxOf(clock(), highWaterMark)

    private fun computeState(): LicenseState {
        val license = license
        return if (license != null) {
            activation?.takeIf { it.subscription }?.let { activation ->
                val age = activation.confirmedAt ?: 0L
                when {
                    activation.ended -> LicenseState.Lapsed(license, SubscriptionStatus.ENDED)
                    age > clock() + 86_400_000L -> LicenseState.Lapsed(license, SubscriptionStatus.UNCONFIRMED)
                    // The subscription lapses once its confirmation is over 30 days old;
                    // confirmedAt at day 0 and currentTime at day 31 gives UNCONFIRMED.
                    currentTime() - age > 2_592_000_000L -> LicenseState.Lapsed(license, SubscriptionStatus.UNCONFIRMED)
                    else -> LicenseState.Licensed(license, true)
                }
            } ?: LicenseState.Licensed(license)
        } else {
            val started = lastCheckedAt ?: (settings.settings.value.trialStartedAt ?: clock())
            // Whole days are floored and negative elapsed time counts as zero; with 14 trial days,
            // 13.9 days used leaves 1, and 14 days used gives TrialEnded.
            val daysUsed = (maxOf(currentTime() - started, 0L) / 86_400_000L).toInt()
            val left = trialDays - daysUsed
            if (left > 0) LicenseState.Trial(left) else LicenseState.TrialEnded
        }
    }

    fun refreshState(): LicenseState {
        // Advances the mark first so currentTime in computeState includes the present clock.
        recordUsage(clock(), force = false)
        return computeState().also {
            mutableState.value = it
        }
    }

    suspend fun check(force: Boolean = false): LicenseState {
        // Non-subscriptions, a missing server, or a confirmation not yet due (unless forced) skip
        // the server and only recompute state.
        val activation = activation?.takeUnless { !it.subscription } ?: return refreshState()
        val server = server ?: return refreshState()
        if (!force && !needsConfirmation()) return refreshState()

        val updated = when (server.validate(activation.key, activation.instanceId)) {
            // A confirmed subscription is restamped, cleared of ended, and the usage marks are
            // saved at the new mark.
            LicenseManager.LicenseState.ACTIVE -> activation.copy(confirmedAt = clock(), ended = false).also {
                highWaterMark = maxOf(highWaterMark, clock())
                usageTracker?.saveCachedLicense(TrialMarks(startedAt = lastCheckedAt ?: highWaterMark, lastSeenAt = highWaterMark))
            }
            LicenseManager.LicenseState.ENDED -> activation.copy(ended = true)
            // UNKNOWN keeps the activation as is, so nothing is written.
            LicenseManager.LicenseState.UNKNOWN -> activation
        }
        // Writes only when the answer changed and the activation was not replaced while the server
        // call was suspended.
        if (updated != activation && this.activation == activation) persist(updated)
        return refreshState()
    }

    suspend fun activate(key: String): LicenseVerdict {
        val server = server
        // Signed-key shapes, a missing server, or keys the server would not accept go through
        // local validation; an accepted key is saved without whitespace and replaces any store
        // activation.
        if (LicenseParser.splitKey(key) != null || server == null || !LicenseManager.isWellFormed(key)) {
            return validate(key).also { verdict ->
                if (verdict is LicenseVerdict.Accepted) {
                    writeFile(key.filterNot { it.isWhitespace() })
                    activation = null
                    license = verdict.license
                    refreshState()
                }
            }
        }

        return when (val result = server.activate(key.trim())) {
            is LicenseManager.ActivationResult.Refused -> LicenseVerdict.Refused(result.problem, result.detail)
            is LicenseManager.ActivationResult.Activated -> {
                // The activation is stamped as confirmed now and written to the file before the
                // license is set.
                val activation = result.activation.copy(confirmedAt = clock()).also { persist(it) }
                license = activation.toLicense()
                refreshState()
                LicenseVerdict.Accepted(activation.toLicense())
            }
        }
    }

    suspend fun deactivate(): Boolean {
        val activation = activation
        // With no activation this reports true; with an activation but no server it reports false.
        // The file is deleted either way.
        val released = activation?.let { value -> server?.deactivate(value.key, value.instanceId) ?: false } ?: true
        withContext(dispatcher) { fileSystem.delete(licenseFile, mustExist = false) }
        this.activation = null
        this.license = null
        refreshState()
        return released
    }

    fun validate(key: String): LicenseVerdict {
        // Checks run in order: key shape, verifier present, signature, payload parse, product id,
        // revocation list; the first failure gives its error.
        val parts = LicenseParser.splitKey(key) ?: return LicenseVerdict.Refused(LicenseKeyError.MALFORMED)
        val verifier = verifier ?: return LicenseVerdict.Refused(LicenseKeyError.UNSUPPORTED_BUILD)
        if (!verifier.verify(parts.payload, parts.signature)) return LicenseVerdict.Refused(LicenseKeyError.NOT_GENUINE)
        val license = LicenseParser.parseLicense(parts.payload) ?: return LicenseVerdict.Refused(LicenseKeyError.NOT_GENUINE)
        if (license.product != "murmur-desktop") return LicenseVerdict.Refused(LicenseKeyError.OTHER_PRODUCT)
        if (license.key in revokedKeys) return LicenseVerdict.Refused(LicenseKeyError.REVOKED)
        return LicenseVerdict.Accepted(license)
    }

    // Stored as the activation JSON, followed by a check line when a tracker is present.
    private suspend fun persist(activation: StoreActivation) {
        val body = JSON.encodeToString(StoreActivation.serializer(), activation)
        val finalText = usageTracker?.let { "$body\n${it.loadLicenseText(body)}" } ?: body
        writeFile(finalText)
        this.activation = activation
    }

    private fun parseActivation(text: String): StoreActivation? {
        // Only JSON-looking text is an activation; offline keys return null here and are validated
        // by refresh instead. Without a server no activation is accepted.
        val body = text.trim().takeIf { it.startsWith("{") } ?: return null
        val server = server ?: return null
        val firstLine = body.substringBefore('\n').trim()
        // With a tracker, the second line must equal what the tracker derives from the first line,
        // matching what persist writes.
        if (usageTracker != null && usageTracker.loadLicenseText(firstLine) != body.substringAfter('\n', "").trim()) return null

        val parsed = try {
            JSON.decodeFromString(StoreActivation.serializer(), firstLine)
        } catch (e: Exception) {
            return null
        }
        return parsed.takeIf {
            // Rejects activations for product ids the server does not allow and keys on the
            // revoked list.
            it.productId in server.allowedProductIds && it.toLicense().key !in revokedKeys
        }
    }

    private suspend fun writeFile(text: String) {
        withContext(dispatcher) {
            licenseFile.parent?.let { fileSystem.createDirectories(it, mustCreate = false) }
            // Writes to a sibling temp file and moves it over the license file, so readers see
            // either the old or the new content.
            val tmp = Path("$licenseFile.tmp")
            fileSystem.sink(tmp).buffered().use { it.writeString(text) }
            fileSystem.atomicMove(tmp, licenseFile)
        }
    }

    companion object {
        /**
         * Unknown fields in stored JSON are ignored instead of failing the decode.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
        private val DEFAULT_REVOKED_KEYS = setOf("AHQDVX7Z1B")
    }
}
