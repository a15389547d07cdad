/*
 * Draws a full-screen drop target: a translucent backdrop with a rounded primary-coloured border,
 * and a centred elevated card whose body comes from DropViewsComposables.content().
 * dropOverlayLocal is a composition-wide Boolean that DropOverlay itself does not read.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Readers get false unless an enclosing provider sets a value, and they recompose when the
 * provided value changes.
 */
val dropOverlayLocal: ProvidableCompositionLocal<Boolean> =
  compositionLocalOf { false }

@Composable
fun DropOverlay() {
  val theme = MaterialTheme.colorScheme
  // Modifier order matters here: the background is applied before the padding, so it fills the
  // whole box, while the border comes after the padding and is drawn 16dp inside the edge.
  Box(
    modifier =
      Modifier.fillMaxSize()
        .background(theme.background.copy(alpha = 0.85f))
        .padding(16.dp)
        .border(2.dp, theme.primary, RoundedCornerShape(16.dp))
        .testTag("drop-overlay"),
    contentAlignment = Alignment.Center,
  ) {
    // The card takes the size of its content, and contentAlignment centres it in the box.
    Surface(
      shape = RoundedCornerShape(16.dp),
      color = theme.surface,
      border = BorderStroke(1.dp, theme.outline),
      shadowElevation = 8.dp,
    ) {
      DropViewsComposables.content()
    }
  }
}
