/*
 * Adapts MeetingViewModel.setLanguage into a one-argument callback, and a null language is passed
 * on as it is.
 */
package app.ui

internal class LanguageSetter(private val viewModel: MeetingViewModel) : Function1<String?, Unit> {
    fun setLanguage(language: String?) {
        viewModel.setLanguage(language)
    }

    override fun invoke(p1: String?) = setLanguage(p1)
}
