package app.ui

/** A picked file: its path and name. */
data class PickedFile(
    val path: String,
    val name: String,
)
