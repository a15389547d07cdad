/*
 * Activates the license key and stores the outcome in the meeting UI state's license sheet: an
 * accepted verdict marks it just activated, a refused one carries the verdict's user message.
 */
package app.ui

import com.lannotro.murmur.licensing.LicenseManager2
import com.lannotro.murmur.licensing.LicenseVerdict
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class LicenseStatusUpdater(
    private val licenseManager: LicenseManager2,
    private val licenseKey: String,
    private val viewModel: MeetingViewModel,
) {
    suspend fun launch(scope: CoroutineScope) {
        val sheet = when (val verdict = licenseManager.activate(licenseKey)) {
            is LicenseVerdict.Accepted -> LicenseSheetUi(justActivated = true)
            is LicenseVerdict.Refused -> LicenseSheetUi(problem = verdict.userMessage)
        }
        // update swaps the state atomically and copy keeps every other field.
        viewModel.uiState.update { it.copy(licenseSheet = sheet) }
    }
}
