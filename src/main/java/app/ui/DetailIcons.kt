/*
 * Builds the detail screen's icons once, as top-level values, each a single filled polygon from
 * shape. It hands them out through small accessor functions and AppIcons, so every call returns
 * the same ImageVector instance.
 */
package app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** A placeholder icon: one filled shape through [points] on a 24×24 grid. */
private fun shape(name: String, vararg points: Pair<Float, Float>): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black)) {
            // The first point starts the outline; each later one adds a straight edge.
            points.forEachIndexed { i, (x, y) -> if (i == 0) moveTo(x, y) else lineTo(x, y) }
            // Closing joins the last point back to the first so the shape can be filled.
            close()
        }
        .build()

/**
 * A tall narrow bar for the overflow menu.
 */
private val more = shape("more", 10f to 4f, 14f to 4f, 14f to 20f, 10f to 20f)
private val edit = shape("edit", 4f to 16f, 16f to 4f, 20f to 8f, 8f to 20f, 4f to 20f)
private val refresh = shape("refresh", 12f to 3f, 21f to 12f, 12f to 21f, 3f to 12f)
private val text = shape("text", 4f to 5f, 20f to 5f, 20f to 9f, 4f to 9f)
private val trash = shape("trash", 6f to 6f, 18f to 6f, 17f to 21f, 7f to 21f)
/**
 * Three points form a triangle whose apex is at the bottom, which is why it points down.
 */
private val chevron = shape("export", 6f to 9f, 18f to 9f, 12f to 15f)

/** Rename icon. */
fun editIcon(): ImageVector = edit

/** Transcribe-again icon. */
fun refreshIcon(): ImageVector = refresh

/** Transcribe icon. */
fun textIcon(): ImageVector = text

/** Delete icon. */
fun trashIcon(): ImageVector = trash

/** The export button's chevron, pointing down. */
fun exportIcon(): ImageVector = chevron

/** Icons of the detail screen's overflow menus. */
object AppIcons {
    fun moreActions(): ImageVector = more
}
