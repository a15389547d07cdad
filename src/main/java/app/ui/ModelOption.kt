package app.ui

/** One selectable model. [approxMb] is the model's size in megabytes. */
data class ModelOption(
    val id: String,
    val label: String,
    val approxMb: Int,
    val note: String,
    /** Whether this model can report the spoken language. Defaults to true. */
    val detectsLanguage: Boolean = true,
)
