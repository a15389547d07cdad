package app.ui

/** Which urgency lane a to-do item belongs to. */
enum class DueBucket {
    /**
     * Entries run from most to least urgent, and ordinal order follows that.
     */
    OVERDUE,
    SOON,
    LATER,
}
