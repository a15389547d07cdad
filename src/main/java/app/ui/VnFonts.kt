package app.ui

import androidx.compose.ui.text.font.FontFamily

// The sans and mono font families used by the theme.
class VnFonts(val sansFamily: FontFamily, val monoFamily: FontFamily)
