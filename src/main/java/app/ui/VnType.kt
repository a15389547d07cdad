/*
 * Builds the theme's sans and mono font families from bundled font resources, then derives a
 * Material 3 Typography from one family. The Typography keeps the default sizes but sets a family,
 * a weight and a letter spacing for each style. rememberVnFonts is composable because loading Font
 * resources needs composition. buildTypography is a plain function that takes a single FontFamily,
 * so whichever VnFonts family is passed in styles every text role.
 */
package app.ui

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import com.lannotro.murmur.resources.Res
import com.lannotro.murmur.resources.instrument_sans
import com.lannotro.murmur.resources.jetbrains_mono
import org.jetbrains.compose.resources.Font

/**
 * Each Font entry maps the same resource file to one weight. Mono lists only Normal and Medium, so
 * a bolder mono weight has no entry of its own.
 */
@Composable
fun rememberVnFonts(): VnFonts = VnFonts(
    sansFamily = FontFamily(
        Font(Res.font.instrument_sans, weight = FontWeight.Normal),
        Font(Res.font.instrument_sans, weight = FontWeight.Medium),
        Font(Res.font.instrument_sans, weight = FontWeight.SemiBold),
        Font(Res.font.instrument_sans, weight = FontWeight.Bold),
    ),
    monoFamily = FontFamily(
        Font(Res.font.jetbrains_mono, weight = FontWeight.Normal),
        Font(Res.font.jetbrains_mono, weight = FontWeight.Medium),
    ),
)

fun buildTypography(family: FontFamily): Typography {
    // Starting from the default Typography keeps each style's size and line height. Only the
    // family, the weight and the tracking are replaced, and body styles get no extra spacing.
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.styleWithFont(family, FontWeight.SemiBold, -0.020f),
        displayMedium = base.displayMedium.styleWithFont(family, FontWeight.SemiBold, -0.020f),
        displaySmall = base.displaySmall.styleWithFont(family, FontWeight.SemiBold, -0.015f),
        headlineLarge = base.headlineLarge.styleWithFont(family, FontWeight.SemiBold, -0.015f),
        headlineMedium = base.headlineMedium.styleWithFont(family, FontWeight.SemiBold, -0.010f),
        headlineSmall = base.headlineSmall.styleWithFont(family, FontWeight.SemiBold, -0.010f),
        titleLarge = base.titleLarge.styleWithFont(family, FontWeight.SemiBold, -0.010f),
        titleMedium = base.titleMedium.styleWithFont(family, FontWeight.SemiBold, 0.000f),
        titleSmall = base.titleSmall.styleWithFont(family, FontWeight.SemiBold, 0.000f),
        bodyLarge = base.bodyLarge.styleWithFont(family, FontWeight.Normal, 0.000f),
        bodyMedium = base.bodyMedium.styleWithFont(family, FontWeight.Normal, 0.000f),
        bodySmall = base.bodySmall.styleWithFont(family, FontWeight.Normal, 0.000f),
        labelLarge = base.labelLarge.styleWithFont(family, FontWeight.SemiBold, 0.000f),
        labelMedium = base.labelMedium.styleWithFont(family, FontWeight.Medium, 0.000f),
        labelSmall = base.labelSmall.styleWithFont(family, FontWeight.Medium, 0.000f),
    )
}

/**
 * Spacing is set in em, so it scales with each style's font size: -0.015f on a 36sp style comes to
 * about -0.54sp.
 */
private fun TextStyle.styleWithFont(
    family: FontFamily,
    weight: FontWeight,
    letterSpacingEm: Float,
): TextStyle = copy(
    fontFamily = family,
    fontWeight = weight,
    letterSpacing = letterSpacingEm.em,
)
