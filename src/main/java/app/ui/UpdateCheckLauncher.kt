package app.ui

import com.lannotro.murmur.updates.UpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Fetches the latest release and stores the outcome in the UI state. Only
 * [UpToDate][UpdateChecker.CheckResult.UpToDate] and
 * [Failed][UpdateChecker.CheckResult.Failed] produce a state; an
 * [Available][UpdateChecker.CheckResult.Available] result clears it.
 */
internal class UpdateCheckLauncher(
    private val updateChecker: UpdateChecker,
    private val viewModel: MeetingViewModel,
) {
    suspend fun launch(scope: CoroutineScope) {
        // The when expression must cover every result type, so a new result type has to be mapped
        // here.
        val state =
            when (updateChecker.fetchLatestRelease()) {
                UpdateChecker.CheckResult.UpToDate -> UpdateCheckState.UP_TO_DATE
                UpdateChecker.CheckResult.Failed -> UpdateCheckState.FAILED
                is UpdateChecker.CheckResult.Available -> null
            }
        // Always written, so an Available result replaces an earlier UP_TO_DATE or FAILED with
        // null.
        viewModel.uiState.update { it.copy(updateCheck = state) }
    }
}
