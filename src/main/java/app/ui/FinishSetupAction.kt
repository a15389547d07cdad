/*
 * Adapts MeetingViewModel.finishSetup into a no-argument callback that invoke forwards to.
 */
package app.ui

internal class FinishSetupAction(private val viewModel: MeetingViewModel) : Function0<Unit> {
    fun finishSetup() {
        viewModel.finishSetup()
    }

    override fun invoke() = finishSetup()
}
