/*
 * Provides shared row-scoped composable content as values in one object. Three entries are single
 * text labels. One entry places a round marker before its text.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object PermissionsSingletons {
    val notNowText: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }

    /**
     * Draws a 10 dp white circle, then a 10 dp gap, then the label. The clip comes before the
     * background, so the white fill is limited to the circle.
     */
    val startRecordingRow: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(Color.White)
        )
        Spacer(Modifier.width(10.dp))
        Text("Start recording")
    }

    val openSettingsText: @Composable RowScope.() -> Unit = {
        Text("Open settings")
    }

    /**
     * A shorter single-word label, kept apart from the settings label.
     */
    val openText: @Composable RowScope.() -> Unit = {
        Text("Open")
    }
}
