package app.ui

/** A share target for meeting text, as a platform provides it. */
interface ShareForSharing
