/*
 * Supplies the capture-source and playback icons; polygon builds each one on first use, and it is
 * reused after that. forSource maps an AudioSource to its icon, while play and pause return theirs
 * directly.
 */
package app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Placeholder icons: one plain solid shape each on a 24-unit square, tinted by the caller.
 */
object IconSource {
    /**
     * Lazy, so each vector is built once, on first request.
     */
    private val microphone by lazy { polygon("microphone", 9f to 3f, 15f to 3f, 15f to 15f, 9f to 15f) }
    private val systemAudio by lazy { polygon("system-audio", 3f to 6f, 21f to 6f, 21f to 18f, 3f to 18f) }
    private val play by lazy { polygon("play", 7f to 5f, 19f to 12f, 7f to 19f) }
    private val pause by lazy { polygon("pause", 7f to 6f, 17f to 6f, 17f to 18f, 7f to 18f) }

    /** The icon of a capture source. */
    fun forSource(source: AudioSource): ImageVector = when (source) {
        // The when has no else, so a new AudioSource value will not compile until it gets an icon.
        AudioSource.MICROPHONE -> microphone
        AudioSource.SYSTEM_AUDIO -> systemAudio
    }

    fun play(): ImageVector = play

    fun pause(): ImageVector = pause

    private fun polygon(name: String, vararg points: Pair<Float, Float>): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black)) {
            // The first point starts the path, so [points] must not be empty; every caller here
            // passes at least three.
            moveTo(points[0].first, points[0].second)
            points.drop(1).forEach { (x, y) -> lineTo(x, y) }
            // Closing the path joins the last point back to the first.
            close()
        }.build()
}
