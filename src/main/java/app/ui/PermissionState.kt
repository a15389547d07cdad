package app.ui

/**
 * UI-visible runtime permission state.
 */
enum class PermissionState {
    GRANTED,
    /**
     * Kept apart from DENIED so a never-made request reads differently.
     */
    NOT_ASKED,
    DENIED,
}
