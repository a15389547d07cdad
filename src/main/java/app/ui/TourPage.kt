package app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One page of the tour: an optional glyph, a title and a body.
 */
data class TourPage(
    val glyph: ImageVector?,
    val title: String,
    val body: String,
)
