/*
 * Draws the recording permission screens: a first-run intro card that lists each
 * RecordingPermission, a compact banner for one permission, and a settings row with an Open
 * button. All three show a permission's source through the same icon lookup, with the intro and
 * settings rows using the shared badge. The intro's prompted flag decides whether the text
 * describes the system's own prompt or points to the settings paths. These functions hold no state
 * and only report taps through their callbacks.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Intro shown before the first recording. "Not now" and dismissing the card both call onDismiss,
 * so callers cannot tell them apart.
 */
@Composable
fun RecordingIntro(permissions: List<RecordingPermission>, prompted: Boolean, onStart: () -> Unit, onDismiss: () -> Unit) {
    modalCard(onDismiss, "recording-intro") {
        MurmurMark(Modifier.size(30.dp, 32.dp))
        Spacer(Modifier.height(18.dp))
        Text("Before your first recording", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
        // When prompted with two permissions, the text below reads "will ask for two permissions
        // when you start. Allow both and it will not ask again." Without prompting, the text is
        // fixed and gives no count.
        Spacer(Modifier.height(8.dp))
        // The prompted text states how many permissions will be requested, so it must read the
        // same list size that drives the rows below.
        Text(
            if (prompted) "Murmur records both sides of a call, so your computer will ask for ${countWords(permissions.size)} when you start. ${allow(permissions.size)} and it will not ask again."
            else "Murmur records both sides of a call: your microphone, and everything your computer plays. This computer will not ask for permission; microphone access is a switch in its settings. If a recording comes back without your voice, turn Murmur on there.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(22.dp))
        // Each row shows its settings path only when prompted is false, matching the unprompted
        // text that sends the user to settings.
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Settings paths are only shown when the system will not prompt by itself.
            permissions.forEach { PermissionRow(it, showPath = !prompted) }
        }
        Spacer(Modifier.height(22.dp))
        Text("Audio stays on this computer. It is transcribed here and never uploaded.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(24.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted spacer pushes both buttons to the trailing edge.
            Spacer(Modifier.weight(1f))
            TextButton(onDismiss) { Text("Not now") }
            Spacer(Modifier.width(8.dp))
            // The record colour with white text sets this button apart from the plain Not now. The
            // intro-start tag lets tests find it.
            Button(onClick = onStart, modifier = Modifier.testTag("intro-start"),
                colors = ButtonDefaults.buttonColors(containerColor = MurmurPulse.extended.record, contentColor = Color.White)) { Text("Start recording") }
        }
    }
}

/**
 * One permission in the intro: badge, name, purpose, and optionally the settings path. The
 * weighted column lets long text wrap beside the fixed-size badge.
 */
@Composable
private fun PermissionRow(permission: RecordingPermission, showPath: Boolean) {
    // Top alignment keeps the badge level with the name when the text beside it wraps onto several
    // lines.
    Row(verticalAlignment = Alignment.Top) {
        GlyphBadge(permission.source)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(permission.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            Text(permission.purpose, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            if (showPath) Text(permission.settingsPath, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A 40 dp rounded square holding the source's icon, shared by the intro rows and the settings
 * rows.
 */
@Composable
private fun GlyphBadge(source: AudioSource) {
    // The badge fill is the primary color at 14% alpha, so the full-strength primary icon stays
    // readable on it.
    Box(Modifier.size(40.dp).clip(VnShapes.medium).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
        // The null content description marks the icon as decorative, leaving the name text beside
        // it to carry the meaning.
        Icon(IconSource.forSource(source), null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
    }
}

/**
 * A one-line banner telling the user to allow Murmur for one source in settings, with an Open
 * Settings button that calls onOpen.
 */
@Composable
fun PermissionFix(permission: RecordingPermission, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // The tag comes from the lowercased enum name, so MICROPHONE yields
    // "permission-fix-microphone"; renaming an enum constant changes the tag tests look for.
    Surface(modifier.fillMaxWidth().testTag("permission-fix-${permission.source.name.lowercase()}"), shape = VnShapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
        // Padding is 12 dp at the start but only 4 dp at the end and top and bottom, so the text
        // button sits close to the banner's edge.
        Row(Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(IconSource.forSource(permission.source), null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(10.dp))
            // Only MICROPHONE maps to "your side"; every other source is described as the other
            // side of the call.
            Text("To record ${if (permission.source == AudioSource.MICROPHONE) "your side" else "the other side"} next time, allow Murmur in ${permission.settingsPath}.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            TextButton(onOpen) { Text("Open Settings") }
        }
    }
}

/**
 * One settings line per permission: badge, name and settings path, with an Open button that calls
 * onOpen.
 */
@Composable
fun PermissionSettingsRow(permission: RecordingPermission, onOpen: () -> Unit) {
    // Capped at the pane's content width so the Open button stays near the text on wide windows.
    Row(Modifier.widthIn(max = maxContentWidth), verticalAlignment = Alignment.CenterVertically) {
        GlyphBadge(permission.source)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // This row sits on the background, so its name uses onBackground, where the intro
            // card's rows use onSurface.
            Text(permission.name, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
            Text(permission.settingsPath, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(12.dp))
        // The outlined style keeps this action quieter than the filled Start recording button in
        // the intro.
        OutlinedButton(onOpen) { Text("Open") }
    }
}

/**
 * Spells out counts of one and two, and uses digits above that, so three gives "3 permissions";
 * zero falls through to "0 permissions".
 */
private fun countWords(n: Int) = when (n) { 1 -> "one permission"; 2 -> "two permissions"; else -> "$n permissions" }
/**
 * Must agree with countWords on the same count: one gives "Allow it", two "Allow both", and any
 * other count, zero included, "Allow each".
 */
private fun allow(n: Int) = when (n) { 1 -> "Allow it"; 2 -> "Allow both"; else -> "Allow each" }
