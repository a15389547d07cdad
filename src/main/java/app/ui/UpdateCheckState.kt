package app.ui

/**
 * The state of a check for updates.
 */
enum class UpdateCheckState { CHECKING, UP_TO_DATE, FAILED }
