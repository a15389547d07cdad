/*
 * Deactivates the license, then sets the license sheet in the UI state, carrying a problem message
 * only when deactivate returns false.
 */
package app.ui

import com.lannotro.murmur.licensing.LicenseManager2
import kotlinx.coroutines.flow.update

internal suspend fun releaseLicense(viewModel: MeetingViewModel, licenseManager: LicenseManager2) {
  val freed = licenseManager.deactivate()
  // A new LicenseSheetUi replaces the old one, so any earlier problem text is dropped.
  viewModel.uiState.update {
    it.copy(
        licenseSheet = LicenseSheetUi(
            problem =
                if (freed) null
                else
                    "Removed from this computer. Murmur couldn't reach the store to free its place on your key, " +
                        "so it may still count this computer; contact support if that ever gets in the way."
        )
    )
  }
}
