package app.ui

/**
 * One recording permission: the audio source it covers, its name, its purpose
 * and the path of its settings page.
 */
data class RecordingPermission(
    val source: AudioSource,
    val name: String,
    val purpose: String,
    val settingsPath: String,
)
