package app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import kotlin.math.min

/**
 * The Murmur mark: a rounded tile with five rounded bars and an accent
 * on the centre bar, centred in the draw area.
 */
fun DrawScope.drawMark() {
    // Everything is laid out on a 1024-unit design square scaled to the shorter side. A 512x300
    // canvas gives u = 300/1024 and a 300 px square, with ox = 106 and oy = 0.
    val u = size.minDimension / 1024f
    val ox = (size.width - 1024f * u) / 2f
    val oy = (size.height - 1024f * u) / 2f
    translate(left = ox, top = oy) {
        // 100 + 824 + 100 = 1024, so the tile sits with equal margins inside the design square.
        val tile = 824f * u
        val tx = 100f * u
        val ty = 100f * u
        val radius = 185f * u

        // Soft drop shadow: several expanding translucent rounded rects,
        // shifted down a little.
        for (step in 8 downTo 1) {
            // Grow runs from 12u down to 1.5u. The translucent layers overlap and darken toward
            // the tile edge.
            val grow = step * 1.5f * u
            drawRoundRect(
                color = Color.Black.copy(alpha = 0.045f),
                topLeft = Offset(tx - grow, ty - grow + 10f * u),
                size = Size(tile + grow * 2, tile + grow * 2),
                cornerRadius = CornerRadius(radius + grow),
            )
        }

        // Tile body clipped to a rounded-square path: brand base gradient,
        // then a pewter radial glow.
        val plate = Path().apply {
            addRoundRect(RoundRect(tx, ty, tx + tile, ty + tile, CornerRadius(radius, radius)))
        }
        // Clipping makes both gradients follow the rounded corners rather than the square rect.
        clipPath(plate) {
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color(0xFF252933), VnColors.slate),
                    startY = ty,
                    endY = ty + tile,
                ),
                topLeft = Offset(tx, ty),
                size = Size(tile, tile),
            )
            drawRect(
                brush = Brush.radialGradient(
                    listOf(
                        VnColors.pewter.copy(alpha = 0.26f),
                        VnColors.pewter.copy(alpha = 0f),
                    ),
                    center = Offset(512f * u, 530f * u),
                    radius = 360f * u,
                ),
                topLeft = Offset(tx, ty),
                size = Size(tile, tile),
            )
        }

        // Inner highlight ring.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.11f),
            topLeft = Offset(tx + 1f * u, ty + 1f * u),
            size = Size(tile - 2 * u, tile - 2 * u),
            cornerRadius = CornerRadius(radius - u),
            style = Stroke(width = 2f * u),
        )

        // 824 × 46 / 108 × 1.12 ≈ 393u tall. A width of 42/46 of that keeps the 42x46 ratio, so
        // drawBars scales both axes equally.
        val barBox = tile * 46f / 108f * 1.12f
        drawBars(Offset(512f * u, 516f * u), Size(barBox * 42f / 46f, barBox), gradient = true)
    }
}

/**
 * The bars of the mark alone, flat-coloured, filling the given space.
 */
@Composable
fun MurmurMark(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        drawBars(center, size, gradient = false)
    }
}

// Bar profile of the mark, tallest the accent center.
private val barHeights = floatArrayOf(14f, 30f, 46f, 34f, 18f)
private val barColor = Color(0xFFFFBE55)
private val accentColor = Color(0xFFFF8E6B)

// Draws the five bars centred on [center], scaled uniformly to fit a 42x46 design box into [box].
private fun DrawScope.drawBars(center: Offset, box: Size, gradient: Boolean) {
    // Bar centres sit at −18..18 and bars are 6 wide, giving 42 units overall. The tallest bar is
    // 46, so the design box is filled exactly on the tighter axis.
    val scale = min(box.width / 42f, box.height / 46f)
    val barW = 6f * scale
    barHeights.forEachIndexed { index, h ->
        val left = center.x + (index - 2) * 9f * scale - barW / 2f
        val height = h * scale
        val top = center.y - height / 2f
        val (start, end) = if (index == 2) {
            accentColor to VnColors.coral
        } else {
            barColor to VnColors.pewter
        }
        val rect = Size(barW, height)
        val tl = Offset(left, top)
        // A radius of half the width gives fully rounded bar ends.
        val rx = barW / 2f
        if (gradient) {
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(start, end), startY = top, endY = top + height),
                topLeft = tl,
                size = rect,
                cornerRadius = CornerRadius(rx),
            )
        } else {
            // Flat mode uses only the gradient end colour: coral for the centre bar and pewter for
            // the others.
            drawRoundRect(color = end, topLeft = tl, size = rect, cornerRadius = CornerRadius(rx))
        }
    }
}
