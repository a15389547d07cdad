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
    record = VnColors.coral,
    recordGradientEnd = VnColors.amber,
    waveActive = VnColors.blush,
    waveHot = VnColors.amber,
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
 * Dark variant. Its waveActive is rose, the light scheme's primary, while the light
 * set uses blush, the dark primary.
 */
val darkExtendedColors = ExtendedColors(
    record = VnColors.coral,
    recordGradientEnd = VnColors.amber,
    waveActive = VnColors.rose,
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
 * inversePrimary is rose, the light scheme's primary, and the light scheme's inversePrimary is
 * blush, this scheme's primary. Change both together.
 */
val darkColorScheme = darkColorScheme(
    primary = VnColors.blush,
    onPrimary = VnColors.slate,
    primaryContainer = VnColors.graphite,
    onPrimaryContainer = VnColors.blush,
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
    error = VnColors.sand,
    onError = VnColors.mist,
    inversePrimary = VnColors.rose,
)

val lightColorScheme = lightColorScheme(
    primary = VnColors.rose,
    onPrimary = VnColors.white,
    primaryContainer = VnColors.fog,
    onPrimaryContainer = VnColors.rose,
    secondary = VnColors.lilac,
    onSecondary = VnColors.white,
    secondaryContainer = VnColors.fog,
    onSecondaryContainer = VnColors.moss,
    background = VnColors.cloud,
    onBackground = VnColors.moss,
    surface = VnColors.white,
    onSurface = VnColors.moss,
    surfaceVariant = VnColors.fog,
    onSurfaceVariant = VnColors.lilac,
    outline = VnColors.sand,
    outlineVariant = VnColors.sand,
    surfaceDim = VnColors.fog,
    surfaceBright = VnColors.white,
    surfaceContainerLowest = VnColors.white,
    surfaceContainerLow = VnColors.cloud,
    surfaceContainer = VnColors.white,
    surfaceContainerHigh = VnColors.white,
    surfaceContainerHighest = VnColors.fog,
    inverseSurface = VnColors.moss,
    inverseOnSurface = VnColors.cloud,
    error = VnColors.sand,
    onError = VnColors.white,
    inversePrimary = VnColors.blush,
)
