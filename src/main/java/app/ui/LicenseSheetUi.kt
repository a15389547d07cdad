package app.ui

/** State shown by the license sheet. */
data class LicenseSheetUi(
    val problem: String? = null,
    val activating: Boolean = false,
    val checking: Boolean = false,
    val justActivated: Boolean = false,
)
