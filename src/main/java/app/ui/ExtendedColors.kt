package app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * App-specific color tokens that have no Material 3 equivalent,
 * provided to the UI through [LocalExtendedColors].
 */
data class ExtendedColors(
    /** Record button color. */
    val record: Color,
    /** End-stop for the Record button gradient. */
    val recordGradientEnd: Color,
    /** Waveform / level bar colour during active recording. */
    val waveActive: Color,
    /** Waveform bar colour at peak. */
    val waveHot: Color,
    /** Waveform bar colour at rest (idle state). */
    val waveIdle: Color,
    /** Card outline & divider. */
    val cardStroke: Color,
    /** Card elevation. */
    val cardElevation: Dp,
    /** Accent colors for voices. */
    val voices: List<Color>,
)
