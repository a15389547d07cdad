/*
 * Adapts MeetingViewModel.setUpModel into a callback that takes the model string.
 */
package app.ui

internal class ModelSetupReference(private val viewModel: MeetingViewModel) : Function1<String, Unit> {
    fun setUpModel(model: String) {
        viewModel.setUpModel(model)
    }

    override fun invoke(p1: String) = setUpModel(p1)
}
