package app.ui

/** Account login, as a platform provides it. */
interface AccountPort
