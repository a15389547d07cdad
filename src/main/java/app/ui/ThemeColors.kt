package app.ui

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Light variant; cardElevation is 0.dp here and 2.dp in the dark set. The six voices
 * colors follow the same hue order as the dark list, so keep the two lists parallel when adding or
 * reordering.
 */
val lightExtendedColors = ExtendedColors(
    record = VnColors.red,
    recordGradientEnd = VnColors.coral,
    waveActive = VnColors.amber,
    waveHot = VnColors.coral,
    waveIdle = Color(0xFF3A3F4B),
    cardStroke = Color(0xFF232733),
    cardElevation = 0.dp,
    voices = listOf(
        Color(0xFF5CC8D6),
        Color(0xFFB39DF2),
        Color(0xFF7FB2F0),
        Color(0xFFF08FB7),
        Color(0xFF8BCF7A),
        Color(0xFFD4A87C),
    ),
)

/**
 * Dark variant. Its waveActive is ochre, the light scheme's primary, while the light
 * set uses amber, the dark primary.
 */
val darkExtendedColors = ExtendedColors(
    record = VnColors.red,
    recordGradientEnd = VnColors.coral,
    waveActive = VnColors.ochre,
    waveHot = Color(0xFFD9542E),
    waveIdle = Color(0xFFD8D2C6),
    cardStroke = Color(0xFFE9E3D7),
    cardElevation = 2.dp,
    voices = listOf(
        Color(0xFF0E7C89),
        Color(0xFF6B4FC4),
        Color(0xFF2F6DB5),
        Color(0xFFB23A6E),
        Color(0xFF3F7F2F),
        Color(0xFF8A5A2B),
    ),
)

/**
 * Composables that read this outside a provider get the light set. Being static, providing a new
 * value recomposes the whole provided subtree instead of tracking individual readers.
 */
val LocalExtendedColors = staticCompositionLocalOf { lightExtendedColors }

/**
 * inversePrimary is ochre, the light scheme's primary, and the light scheme's inversePrimary is
 * amber, this scheme's primary. Change both together.
 */
val darkColorScheme = darkColorScheme(
    primary = VnColors.amber,
    onPrimary = VnColors.slate,
    primaryContainer = VnColors.graphite,
    onPrimaryContainer = VnColors.amber,
    secondary = VnColors.sage,
    onSecondary = VnColors.slate,
    secondaryContainer = VnColors.graphite,
    onSecondaryContainer = VnColors.mist,
    background = VnColors.slate,
    onBackground = VnColors.mist,
    surface = VnColors.ink,
    onSurface = VnColors.mist,
    surfaceVariant = VnColors.graphite,
    onSurfaceVariant = VnColors.sage,
    outline = VnColors.ash,
    outlineVariant = VnColors.ash,
    surfaceDim = VnColors.slate,
    surfaceBright = VnColors.graphite,
    surfaceContainerLowest = VnColors.slate,
    surfaceContainerLow = VnColors.ink,
    surfaceContainer = VnColors.ink,
    surfaceContainerHigh = VnColors.graphite,
    surfaceContainerHighest = VnColors.graphite,
    inverseSurface = VnColors.mist,
    inverseOnSurface = VnColors.slate,
    error = VnColors.crimson,
    onError = VnColors.mist,
    inversePrimary = VnColors.ochre,
)

val lightColorScheme = lightColorScheme(
    primary = VnColors.ochre,
    onPrimary = VnColors.white,
    primaryContainer = VnColors.fog,
    onPrimaryContainer = VnColors.ochre,
    secondary = VnColors.pewter,
    onSecondary = VnColors.white,
    secondaryContainer = VnColors.fog,
    onSecondaryContainer = VnColors.charcoal,
    background = VnColors.cloud,
    onBackground = VnColors.charcoal,
    surface = VnColors.white,
    onSurface = VnColors.charcoal,
    surfaceVariant = VnColors.fog,
    onSurfaceVariant = VnColors.pewter,
    outline = VnColors.crimson,
    outlineVariant = VnColors.crimson,
    surfaceDim = VnColors.fog,
    surfaceBright = VnColors.white,
    surfaceContainerLowest = VnColors.white,
    surfaceContainerLow = VnColors.cloud,
    surfaceContainer = VnColors.white,
    surfaceContainerHigh = VnColors.white,
    surfaceContainerHighest = VnColors.fog,
    inverseSurface = VnColors.charcoal,
    inverseOnSurface = VnColors.cloud,
    error = VnColors.crimson,
    onError = VnColors.white,
    inversePrimary = VnColors.amber,
)
