/*
 * Starts captures to a path; durationOf defaults to no known duration.
 */
package app.ui

interface Capturer {
    fun start(path: String, listener: AudioListener?): CaptureSource
    fun durationOf(path: String): Long? = null
}
