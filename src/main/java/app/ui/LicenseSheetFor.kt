/*
 * Shows the licence sheet and wires its actions to the view model and the platform's link opener.
 */
package app.ui

import androidx.compose.runtime.Composable
import com.lannotro.murmur.Platform

/** The licence sheet over everything while [LibraryState.licenseSheet] is set, run by [viewModel]. */
@Composable
fun LicenseSheetFor(state: LibraryState, viewModel: MeetingViewModel, platform: Platform) {
    // Nothing is drawn unless both the licence state and the open sheet are present.
    val license = state.license ?: return
    val sheet = state.licenseSheet ?: return
    // checkout is null when there is no licence manager or it holds no token.
    licenseSheet(
        state = license,
        sheet = sheet,
        checkout = viewModel.licenseManager?.token,
        onActivate = viewModel::activateLicense,
        onOpenUrl = platform::openLink,
        onCheck = viewModel::checkLicense,
        onRemove = viewModel::removeLicense,
        onClose = { viewModel.openLicense(false) },
    )
}
