package app.ui

import com.lannotro.murmur.licensing.LicenseManager2
import com.lannotro.murmur.licensing.LicenseState
import com.lannotro.murmur.licensing.SubscriptionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Forces a license check and resets the license sheet, showing a problem message
 * when the check produced `LicenseState.Lapsed` with an unconfirmed status.
 */
internal class LicenseMessageUpdater(
    private val licenseManager: LicenseManager2,
    private val viewModel: MeetingViewModel,
) {
    suspend fun launch(scope: CoroutineScope) {
        val freshlyChecked = licenseManager.check(force = true)
        val heresWhy = freshlyChecked.toChecksStillRunningMessage()
        // Replaces the whole sheet, so a null message also clears any problem shown before.
        viewModel.uiState.update { it.copy(licenseSheet = LicenseSheetUi(problem = heresWhy)) }
    }

    /**
     * Null for every state except Lapsed with UNCONFIRMED status; any other lapsed status gets no
     * message.
     */
    private fun LicenseState.toChecksStillRunningMessage(): String? =
        (this as? LicenseState.Lapsed)
            ?.takeIf { it.reason == SubscriptionStatus.UNCONFIRMED }
            ?.let { "The store still couldn't confirm it. Check your connection, or contact support with your order number." }
}
