/*
 * Refreshes calendar permission if asked, then saves whether calendar titles are allowed. Last, it
 * marks the UI as denied when the request was refused.
 */
package app.ui

import com.lannotro.murmur.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class PermissionSettingsUpdater(
    private val requested: Boolean,
    private val calendarAccess: CalendarSource,
    private val viewModel: MeetingViewModel,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val granted =
            if (requested) {
                calendarAccess.refresh() == PermissionState.GRANTED
            } else {
                // With no request, the refresh is skipped and titles are switched off.
                false
            }
        viewModel.settingsRepository.updateSettings { s -> withGranted(granted, s) }
        viewModel.uiState.update { s ->
            s.copy(
                calendarDenied = requested && !granted,
            )
        }
    }

    private fun withGranted(
        granted: Boolean,
        s: Settings,
    ): Settings = s.copy(calendarTitles = granted)
}
