package app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.settings.ThemeChoice

/** Composition local for the monospace font family; defaults to [FontFamily.Monospace]. */
val LocalFontFamily: ProvidableCompositionLocal<FontFamily> =
    staticCompositionLocalOf { FontFamily.Monospace }

/** Composition local for a Dp value; defaults to zero. */
val LocalDp: ProvidableCompositionLocal<Dp> =
    staticCompositionLocalOf { 0.dp }

/**
 * Root theme composable. Selects the dark or light color scheme
 * based on [darkTheme], provides [ExtendedColors] via a composition local, and
 * wires the shape scale + typography scale into [MaterialTheme].
 *
 * @param darkTheme true → dark palette; false → light palette (default: system)
 * @param content   the @Composable content that receives the theme tokens
 */
@Composable
fun MurmurTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both palettes come from the same flag, so Material and extended colours always belong to the
    // same mode.
    val colorScheme    = if (darkTheme) darkColorScheme else lightColorScheme
    val extendedColors = if (darkTheme) darkExtendedColors else lightExtendedColors

    val fonts          = rememberVnFonts()
    // Keyed on the sans family, so typography is rebuilt only when that family changes, not on
    // every recomposition.
    val typography     = remember(fonts.sansFamily) {
        buildTypography(fonts.sansFamily)
    }

    // Locals wrap MaterialTheme so the content sees the extended colours and mono family beside
    // the Material tokens. LocalFontFamily is static, so changing it recomposes the whole subtree.
    CompositionLocalProvider(
        LocalExtendedColors provides extendedColors,
        LocalFontFamily provides fonts.monoFamily,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes      = shapes,
            typography  = typography,
            content     = content,
        )
    }
}

/**
 * Resolves a [ThemeChoice] preference to the concrete [darkTheme] boolean that
 * [MurmurTheme] expects.  Use this in any @Composable that needs to know which
 * mode is active without duplicating the mapping logic.
 */
@Composable
fun isDarkTheme(choice: ThemeChoice): Boolean = when (choice) {
    ThemeChoice.SYSTEM -> isSystemInDarkTheme()
    ThemeChoice.LIGHT  -> false
    ThemeChoice.DARK   -> true
}
