package app.ui

/** One selectable model. [sizeMb] is the model's size in megabytes. */
data class ModelOption(
    val id: String,
    val name: String,
    val sizeMb: Int,
    val summary: String,
    /** Whether this model can report the spoken language. Defaults to true. */
    val detectsLanguage: Boolean = true,
)
