/*
 * Shared rounded-corner shapes. Pill rounds by 50 percent, so its ends stay fully round at any
 * size.
 */
package app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object VnShapes {
    val pill = RoundedCornerShape(50)
    val small = RoundedCornerShape(6.dp)
    val medium = RoundedCornerShape(12.dp)
    val large = RoundedCornerShape(20.dp)
}
