package app.ui

import app.ui.UpdateRun.UpdateStage
import com.lannotro.murmur.updates.KnownUpdate
import com.lannotro.murmur.updates.ReleaseFile
import com.lannotro.murmur.updates.UpdateException
import com.lannotro.murmur.updates.UpdateService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Downloads an update's release file, reporting where it got to.
 *
 * Cancellation is passed on; any other failure ends the run as failed with a message for the user.
 */
internal suspend fun downloadUpdate(
    viewModel: MeetingViewModel,
    service: UpdateService,
    update: KnownUpdate,
    file: ReleaseFile,
) {
  val run = try {
    // Each progress report is copied into the run only while the state's run belongs to this
    // version; another version's run is left as it is.
    service.downloadRelease(update.version, file) { progress ->
      viewModel.uiState.update { state ->
        state.copy(updateRun = state.updateRun?.let { if (it.version == update.version) it.copy(progress = progress) else it })
      }
    }
    UpdateRun(update.version, UpdateStage.READY, progress = 1f)
  } catch (e: CancellationException) {
    // This is rethrown before the general catch, so a cancelled download is not recorded as a
    // failed one.
    throw e
  } catch (e: UpdateException) {
    // UpdateException's message is shown to the user as it is; any other exception gets the
    // generic text below.
    UpdateRun(update.version, UpdateStage.FAILED, error = e.message)
  } catch (e: Exception) {
    UpdateRun(
        update.version,
        UpdateStage.FAILED,
        error = "The update could not be downloaded. Try again, or download it in the browser.",
    )
  }
  // The finished or failed run replaces whatever run the state holds.
  viewModel.uiState.update { it.copy(updateRun = run) }
}
