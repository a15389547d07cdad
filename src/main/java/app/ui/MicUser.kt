package app.ui

/** A process using the microphone. */
data class MicUser(val id: String, val name: String)
