package app.ui

/** A recording failure carrying a message. */
class CaptureException(message: String) : Exception(message)
