package app.ui

import com.lannotro.murmur.updates.KnownUpdate

/**
 * An update as the UI shows it: the update, whether it is installed in-app, a run if one exists,
 * and what blocks it, if anything.
 */
data class UpdateUi(
    val update: KnownUpdate,
    val inApp: Boolean,
    val run: UpdateRun?,
    val blocker: String?,
)
