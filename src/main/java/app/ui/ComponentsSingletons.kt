/*
 * Holds ready-made composable lambdas as object properties, so each is built once and callers
 * reuse the same instance. Each property passes its receiver scope to a private composable that
 * draws the content. Two are row contents with a small white marker, a 10 dp gap and a label. One
 * draws nothing, and two are 4 dp vertical spacers for lazy list items.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComponentsSingletons {
    /**
     * `this` is the RowScope of the Row that invokes the lambda.
     */
    val newRecordingRowLambda: (@Composable RowScope.() -> Unit) =
        { newRecordingRowContent(this) }

    /**
     * Emits no UI, for slots that need a composable but should show nothing.
     */
    val emptyLambda: (@Composable () -> Unit) =
        { emptyContent() }

    val stopTranscribeRowLambda: (@Composable RowScope.() -> Unit) =
        { stopTranscribeRowContent(this) }

    /**
     * `this` is the LazyItemScope of the list item being composed.
     */
    val lazySpacerLambda: (@Composable LazyItemScope.() -> Unit) =
        { lazySpacerContent(this) }

    val lazySpacerLambdaCopy: (@Composable LazyItemScope.() -> Unit) =
        { lazySpacerContentAlt(this) }

    @Composable
    private fun newRecordingRowContent(scope: RowScope) {
        // Clip comes before background, so the white fill is drawn only inside the circle; in the
        // other order a full 10 dp square would be painted.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text("New recording")
    }

    @Composable
    private fun emptyContent() {
    }

    @Composable
    private fun stopTranscribeRowContent(scope: RowScope) {
        // With no clip, this marker is a white square rather than the dot in the recording row.
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(Color.White),
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text("Stop and transcribe")
    }

    @Composable
    private fun lazySpacerContent(scope: LazyItemScope) {
        // Adds 4 dp of vertical space as a list item.
        Spacer(modifier = Modifier.height(4.dp))
    }

    @Composable
    private fun lazySpacerContentAlt(scope: LazyItemScope) {
        Spacer(modifier = Modifier.height(4.dp))
    }
}
