package app.ui

import com.lannotro.murmur.licensing.LicenseManager2
import kotlinx.coroutines.CoroutineScope

/**
 * Runs `licenseManager.check()`; its result is not used.
 */
internal class LicenseCheckLauncher(
    private val licenseManager: LicenseManager2
) {
    suspend fun launch(scope: CoroutineScope) {
        // Unforced check, unlike LicenseMessageUpdater, which passes force = true.
        licenseManager.check()
    }
}
