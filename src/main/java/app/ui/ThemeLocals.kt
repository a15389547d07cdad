package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

// Reads the extended palette and the mono font family from the current composition.
object MurmurPulse {
    /**
     * These getters read the nearest provided value, so they only work during composition.
     */
    val extended: ExtendedColors
        @Composable get() = LocalExtendedColors.current
    val mono: FontFamily
        @Composable get() = LocalFontFamily.current
}
