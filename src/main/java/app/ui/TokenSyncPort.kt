package app.ui

/** Token sync state, as a platform provides it. */
interface TokenSyncPort
