package app.ui

/**
 * What the mic tracker reports: a meeting app started using the mic ([Record]), or the
 * remembered app has left the mic for long enough ([Stop]).
 */
sealed interface DetectionState {
    /**
     * Data classes, so equal app names give equal states.
     */
    data class Record(val app: String) : DetectionState

    data class Stop(val app: String) : DetectionState
}
