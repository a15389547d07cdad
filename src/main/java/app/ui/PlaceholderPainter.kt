/*
 * Paints by calling drawMark on each draw, and reports a fixed 1024 by 1024 intrinsic size.
 */
package app.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

class PlaceholderPainter : Painter() {
    override val intrinsicSize: Size = Size(1024f, 1024f)
    override fun DrawScope.onDraw() = drawMark()
}
