/*
 * Keeps fixed Compose lambdas for button labels, dialog titles, an overflow-menu icon and menu
 * text, plus small spacers for lazy lists, as single object-level values that callers can pass
 * around. The receiver type decides which slot each lambda fits: RowScope ones match row-scoped
 * content such as Material3 button content, and plain ones match unscoped slots. Nothing here
 * holds state, so the values can be used in any order.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas used by the meeting detail screen: text labels,
 * an icon and small layout helpers.
 */
object MeetingDetailComposables {

    // ── Button labels ──────────────────────────────────────────────────────

    val transcribeLabel: @Composable RowScope.() -> Unit = {
        Text("Transcribe")
    }

    /**
     * The text matches transcribeAgainMenuLabel, but the RowScope receiver means the two cannot be
     * swapped for each other.
     */
    val transcribeAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Transcribe again")
    }

    val keepCorrectionsLabel: @Composable RowScope.() -> Unit = {
        Text("Keep my corrections")
    }

    /**
     * Has no receiver, so it fits unscoped slots that the RowScope labels cannot fill.
     */
    val transcribeAgainQuestion: @Composable () -> Unit = {
        Text("Transcribe again?")
    }

    val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val deleteMeetingQuestion: @Composable () -> Unit = {
        Text("Delete this meeting?")
    }

    val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    val importAnotherFileLabel: @Composable RowScope.() -> Unit = {
        Text("Import another file…")
    }

    /**
     * Shows the same text as tryAgainLabel but is a separate value, so editing one leaves the
     * other unchanged.
     */
    val tryAgainSecondaryLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    /**
     * Renders the same text as cancelLabel, and the two can be edited apart.
     */
    val cancelDialogLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    // ── Icon / text for overflow menus ─────────────────────────────────────

    val moreActionsIcon: @Composable () -> Unit = {
        Icon(
            AppIcons.moreActions(),
            contentDescription = "More actions",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Has no receiver, unlike the RowScope button labels, to match the menu-style text slot.
     */
    val renameLabel: @Composable () -> Unit = {
        Text("Rename")
    }

    val transcribeAgainMenuLabel: @Composable () -> Unit = {
        Text("Transcribe again")
    }

    // ── Spacer helpers for lazy lists ──────────────────────────────────────

    val spacerTop: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }

    /**
     * Uses the same 4.dp height as spacerTop, so the list gets equal space at the top and bottom.
     */
    val spacerBottom: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }
}
