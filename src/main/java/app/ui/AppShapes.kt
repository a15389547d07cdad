package app.ui

import androidx.compose.material3.Shapes

/**
 * Material 3 shape scale: the three smaller slots use the medium corner,
 * the two larger slots use the large corner.
 */
val shapes = Shapes(
    small      = VnShapes.medium,
    medium     = VnShapes.medium,
    extraSmall = VnShapes.medium,
    large      = VnShapes.large,
    extraLarge = VnShapes.large,
)
