/*
 * Defines one reusable Material 3 slider track composable, 4 dp tall with 2 dp inner corners,
 * which draws the track for whichever SliderState it is given.
 */
package app.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object SliderTrackComposables {
    // Thin track without a stop indicator or a gap around the thumb.
    private val sliderTrack: @Composable (SliderState) -> Unit = {
        SliderDefaults.Track(
            sliderState = it,
            modifier = Modifier.height(4.dp),
            drawStopIndicator = null,
            thumbTrackGapSize = 0.dp,
            trackInsideCornerSize = 2.dp,
        )
    }

    /**
     * Public handle on the private lambda; both names hold the same instance, created once when
     * the object initializes.
     */
    val sliderTrackLambda = sliderTrack
}
