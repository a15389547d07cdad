/*
 * Adapts MeetingViewModel.startRecording into a no-argument callback that invoke forwards to.
 */
package app.ui

internal class RecordingStarter(private val viewModel: MeetingViewModel) : Function0<Unit> {
    fun startRecording() {
        viewModel.startRecording()
    }

    override fun invoke() = startRecording()
}
