package app.ui

import com.lannotro.murmur.licensing.LicenseState
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.updates.KnownUpdate

/** Everything the library UI renders from. */
data class LibraryState(
    val loaded: Boolean = false,
    val meetings: List<Meeting> = emptyList(),
    val totalMeetings: Int = 0,
    val query: String = "",
    val selected: Meeting? = null,
    val recording: ActiveRecordingUi? = null,
    val progress: Map<String, Float> = emptyMap(),
    val message: String? = null,
    val canRecord: Boolean = false,
    val settingsOpen: Boolean = false,
    /** Whether the recording intro dialog is up. */
    val recordingIntro: Boolean = false,
    /** The current license state, or null. */
    val license: LicenseState? = null,
    /** The license sheet; null = not shown. */
    val licenseSheet: LicenseSheetUi? = null,
    /** A known newer update, or null. */
    val update: KnownUpdate? = null,
    /** The state of the "check for updates" row, or null. */
    val updateCheck: UpdateCheckState? = null,
    /** The call prompt to draw, if any. */
    val call: DetectionState? = null,
    /** Calendar access was denied. */
    val calendarDenied: Boolean = false,
    /** Running summaries, by meeting id. */
    val summaryRuns: Map<String, SummaryRun> = emptyMap(),
    /** What last failed, per meeting id. */
    val summaryErrors: Map<String, String> = emptyMap(),
    /** First-run setup is in progress. */
    val settingUp: Boolean = false,
    /** The first-run tour is showing. */
    val tour: Boolean = false,
    /** Whether this build installs updates itself (an update service is present). */
    val selfUpdate: Boolean = false,
    /** The in-place update's live progress, or null. */
    val updateRun: UpdateRun? = null,
)
