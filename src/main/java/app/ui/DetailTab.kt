package app.ui

/** Which tab is shown: notes or transcript. */
enum class DetailTab {
    /** The notes. */
    NOTES,

    /** The transcript. */
    TRANSCRIPT,
}
