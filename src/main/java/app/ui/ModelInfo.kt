package app.ui

/**
 * One speech model: its [id], its download size in bytes, whether it can tell the spoken
 * language, and the [files] it is made of, kept in the folder named after [id].
 */
data class ModelInfo(
    val id: String,
    val sizeBytes: Long,
    val detectsLanguage: Boolean,
    val files: List<String>,
)
