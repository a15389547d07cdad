package app.ui

/**
 * Turns the list of mic-using processes into detection states.
 *
 * While [micLive][update] is false, a known meeting app appearing on the mic yields a
 * [DetectionState.Record]. While it is true, the first known app is remembered, and once no known
 * app has held the mic for [endAfterMs], a [DetectionState.Stop] for that app is returned.
 *
 * [reset] consumes the current detection. It stays hidden until the live flag flips, the known
 * apps leave the mic while not live, or a known app comes back after a Stop.
 */
class MicActivityTracker(private val endAfterMs: Long = DEFAULT_END_AFTER_MS) {
    private var activeApps: Set<String> = emptySet()
    private var suppressed = false
    private var currentApp: String? = null
    private var quietSinceMs: Long? = null
    private var lastMicLive = false
    private var detection: DetectionState? = null

    fun update(
        micUsers: List<MicUser>,
        micLive: Boolean,
        nowMs: Long,
    ): DetectionState? {
        // Flipping the live flag lifts the suppression set by reset, so a consumed detection can
        // show again.
        if (micLive != lastMicLive) suppressed = false
        lastMicLive = micLive

        // Sorting makes first() independent of process order, e.g. apps "zoom" and "meet" give
        // "meet".
        val apps = micUsers.mapNotNull { MeetingAppDetector.detectApp(it) }.distinct().sorted().toSet()
        // Computed before activeApps is overwritten, so it compares with the previous update.
        val appsAppeared = activeApps.isEmpty() && apps.isNotEmpty()
        // Known apps leaving the mic while not live also lift suppression.
        if (apps.isEmpty() && activeApps.isNotEmpty() && !micLive) suppressed = false
        activeApps = apps

        detection =
            if (!micLive) {
                currentApp = null
                quietSinceMs = null
                when {
                    apps.isEmpty() -> null
                    // a fresh Record only when known apps newly appear on the mic
                    appsAppeared && !suppressed -> DetectionState.Record(apps.first())
                    // An existing Record persists while known apps stay on the mic.
                    detection is DetectionState.Record && !suppressed -> detection
                    else -> null
                }
            } else if (apps.isNotEmpty()) {
                // a known app holds the mic: remember it and restart the quiet window
                currentApp = apps.first()
                // A known app returning after a quiet spell, such as one that gave a Stop, lifts
                // suppression.
                if (quietSinceMs != null) suppressed = false
                quietSinceMs = null
                null
            } else {
                // Null means no known app held the mic since live began, so there is nothing to
                // stop.
                val app = currentApp
                if (app == null) {
                    null
                } else {
                    // The quiet window starts at the first update without a known app: with 15000
                    // ms, quiet from 1000 gives Stop at 16000 or later.
                    val since = quietSinceMs ?: nowMs.also { quietSinceMs = it }
                    if (nowMs - since >= endAfterMs && !suppressed) {
                        DetectionState.Stop(app)
                    } else {
                        // A Stop persists until reset.
                        detection.takeIf { it is DetectionState.Stop && !suppressed }
                    }
                }
            }
        return detection
    }

    /** Consume the current detection and hide it until the state changes again. */
    fun reset() {
        suppressed = true
        detection = null
    }

    companion object {
        private const val DEFAULT_END_AFTER_MS = 15_000L
    }
}
