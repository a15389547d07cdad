/*
 * Holds a fixed set of named Compose colors as constants in one singleton object. Each literal is
 * a packed ARGB value, and each of them starts with a fully opaque alpha.
 */
package app.ui

import androidx.compose.ui.graphics.Color

object VnColors {
    val slate = Color(0xFF0D0E12)
    val ink = Color(0xFF14161C)
    val graphite = Color(0xFF1B1E26)
    val steel = Color(0xFF2A2E38)
    val mist = Color(0xFFECEDEF)
    val sage = Color(0xFF9BA0AA)
    val cloud = Color(0xFFFAF7F1)
    val white = Color(0xFFFFFFFF)

    val fog = Color(0xFFF1EDE4)
    val ash = Color(0xFFE5E0D6)
    val charcoal = Color(0xFF1A1B20)
    val pewter = Color(0xFF5D6068)
    val amber = Color(0xFFF5A524)
    val ochre = Color(0xFFB97708)
    val red = Color(0xFFFF5252)
    val coral = Color(0xFFFF7A59)
    val crimson = Color(0xFFE5484D)
}
