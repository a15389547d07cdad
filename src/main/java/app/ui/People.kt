/*
 * Draws the people row above a transcript and the sheet for naming a voice, and decides the colour
 * each speaker is drawn in. Colour, chip grouping and naming all key on the same speakerNames map
 * from voice number to name. Voices that share a name are treated as one person, and that person
 * is coloured and opened through their lowest voice number. PeopleStrip works out talk shares from
 * line times and voice totals, PersonChip draws one pill, and NameVoiceSheet edits a single
 * voice's name and hands it back through onSave, leaving storage to the caller.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lannotro.murmur.meeting.Meeting
import com.lannotro.murmur.meeting.Speaker
import com.lannotro.murmur.meeting.Utterance
import com.lannotro.murmur.meeting.formatClock

/**
 * The colour a line of the transcript is drawn in: the primary colour for your own lines, the voice's
 * palette colour for a known voice, and the background's content colour otherwise.
 */
@Composable
fun Utterance.speakerColor(names: Map<Int, String>): Color =
    when {
        // Your own lines are checked first, so a line marked as yours keeps the primary colour
        // even if it also carries a voice.
        speaker == Speaker.YOU -> MaterialTheme.colorScheme.primary
        // A voice line goes through the shared palette rule, so every voice with the same name
        // gets the same colour.
        voice != null -> voiceColor(voice, names)
        else -> MaterialTheme.colorScheme.onBackground
    }

/**
 * With a six-colour palette and names {2: "A", 5: "A"}, voice 5 takes lowest 2 and palette index
 * 1. An unnamed voice 7 takes (7 − 1) mod 6 = 0. Voice 1 takes the first colour, and mod keeps the
 * index non-negative even for voice 0.
 */
@Composable
fun voiceColor(
    voice: Int,
    names: Map<Int, String>,
): Color {
    // The palette comes from the app's extended theme, not from the Material colour scheme.
    val colors = MurmurPulse.extended.voices
    // An empty palette would make the modulo below divide by zero.
    if (colors.isEmpty()) return MaterialTheme.colorScheme.onBackground
    // For a named voice, the minimum is over the voices that carry that name, which always
    // includes this one. An unnamed voice stands for itself.
    val lowest = names[voice]?.let { name -> names.filterValues { it == name }.keys.min() } ?: voice
    // Voices that share a name take the colour of the lowest-numbered one; the palette wraps round
    // when there are more voices than colours.
    return colors[(lowest - 1).mod(colors.size)]
}

/**
 * Integer division truncates and the result is raised to at least 1%, so a speaker who said
 * anything never reads "0%". For example, 30 of 10000 ms gives 0 and shows "1%", and 2 of 3 gives
 * "66%". Shares need not add up to 100. The whole must not be zero.
 */
private fun percentOf(
    part: Long,
    whole: Long,
): String = "${(part * 100 / whole).coerceAtLeast(1)}%"

// -- People row --------------------------------------------------------------------------------

/**
 * One chip per person who spoke, each with the colour of their lines and their share of the talk time.
 *
 * Voices that carry the same name are one person and share a chip; the chip opens the lowest-numbered
 * of those voices.
 */
@Composable
fun PeopleStrip(
    meeting: Meeting,
    onName: (voice: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no transcript, nothing is drawn.
    val transcript = meeting.transcript ?: return
    // With no voices there is no strip at all, even if you spoke.
    if (transcript.voices.isEmpty()) return
    // Your share is counted from the length of your own lines.
    val yourMs = transcript.utterances.filter { it.speaker == Speaker.YOU }.sumOf { it.endMs - it.startMs }
    // Unnamed voices are keyed apart so they never group with a named one.
    val alikeByName =
        transcript.voices.groupBy {
            // Each unnamed voice gets a key of its own, so two unnamed voices stay apart as well.
            meeting.speakerNames[it.voice] ?: "${Char(0)}${it.voice}"
        }
    // The lowest voice number in each group is the same one voiceColor picks, so a chip's swatch
    // matches the colour of that person's lines.
    val byPerson =
        alikeByName.values.map { alike ->
            alike.minOf { it.voice } to alike.sumOf { it.talkMs }
        }
    // Raised to 1 so percentOf never divides by zero when every line and voice has zero length.
    val total = (yourMs + byPerson.sumOf { it.second }).coerceAtLeast(1L)
    // Suppose your lines last 30 s, voices 2 and 5 share a name with 20 s and 10 s, and unnamed
    // voice 3 has 40 s. The total is 100 s, and the row shows You 30%, one chip for voices 2 and 5
    // at 30%, and Speaker 3 at 40%. Your time comes from line lengths, while the voices' time
    // comes from their talkMs totals.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Your chip has no click handler, so it is not clickable and shows no pencil.
        if (yourMs > 0) PersonChip("You", MaterialTheme.colorScheme.primary, percentOf(yourMs, total))
        // Chips follow your chip in the order each name group is first met in transcript.voices.
        for ((voice, ms) in byPerson) {
            // The label is looked up through a placeholder line that carries only this voice.
            // Without a name it reads "Speaker N".
            PersonChip(
                label = meeting.speakerNameFor(Utterance(0, 0, "", Speaker.OTHERS, voice)) ?: "Speaker $voice",
                color = voiceColor(voice, meeting.speakerNames),
                share = percentOf(ms, total),
                onClick = { onName(voice) },
                modifier = Modifier.testTag("person-$voice"),
            )
        }
    }
}

/**
 * A pill holding a colour swatch, a label and a share. It is clickable, and shows a pencil, only
 * when onClick is given.
 */
@Composable
private fun PersonChip(
    label: String,
    color: Color,
    share: String,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Placed after clip and background, so the ripple stays inside the pill. Placed before
    // padding, so the padding is part of the touch target.
    val tap = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The caller's modifier comes first, so its test tag and any size it sets apply to the whole
    // pill and not only to the inner padding.
    Row(
        modifier =
            modifier
                .clip(VnShapes.pill)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .then(tap)
                .padding(start = 10.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A swatch in the colour the speaker's lines wear in the transcript.
        Box(
            Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.width(6.dp))
        // The share string arrives already formatted by percentOf, so the chip does no arithmetic.
        Text(share, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The pencil marks chips that can be tapped.
        if (onClick != null) {
            // Added only for tappable chips, so a plain chip ends right after its share.
            Spacer(Modifier.width(6.dp))
            Text("✎", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Names a voice: shows one of its lines, offers names already known, and saves or clears the name.
 */
@Composable
fun NameVoiceSheet(
    meeting: Meeting,
    voice: Int,
    knownNames: List<String>,
    /** Whether the name will be remembered across meetings; adds a note saying so. */
    remembers: Boolean,
    onSave: (String) -> Unit,
    onClose: () -> Unit,
) {
    // An unnamed voice gives an empty string. That drives the title, whether Clear is offered, and
    // the Save check below.
    val current = meeting.speakerNames[voice].orEmpty()
    // Keyed on meeting and voice, so opening the sheet for another voice resets the field to that
    // voice's name. Typed text survives recomposition.
    var name by remember(meeting.id, voice) { mutableStateOf(current) }
    // The longest of the voice's lines, counted up to 160 characters, is shown as a sample.
    val quote =
        meeting.transcript
            ?.utterances
            ?.filter { it.voice == voice }
            ?.maxByOrNull { it.text.length.coerceAtMost(160) }
    // onClose is passed to modalCard as well, and Save and Clear both call onSave before onClose.
    modalCard(onClose, "name-voice") {
        Text(
            if (current.isEmpty()) "Who is Speaker $voice?" else "Rename $current",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Capping lengths at 160 before comparing makes every line of 160 characters or more tie.
        // maxByOrNull then keeps the first of those, so of a 200- and a 300-character line the
        // earlier one is shown. A voice with no lines shows no quote.
        if (quote != null) {
            Spacer(Modifier.height(10.dp))
            // The text is cut at the same 160 characters used to pick it.
            Text(
                "At ${formatClock(quote.startMs)} they said: “${quote.text.take(160)}”",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(18.dp))
        // Typed text is cut to 40 characters. Picking a known name below sets the field directly,
        // without that cut.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(40) },
            modifier = Modifier.fillMaxWidth().testTag("voice-name"),
            label = { Text("Name, nickname or role") },
            singleLine = true,
        )
        // Offer known names other than the one typed and the voice's current one.
        val offer = knownNames.filter { it != name && it != current }.distinct().take(8)
        // Up to eight names, with duplicates removed after the filter. The list follows the field,
        // so a name disappears once it is typed exactly.
        if (offer.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Tapping a name only fills the field. Nothing is saved until Save is pressed.
                for (known in offer) {
                    Text(
                        known,
                        modifier =
                            Modifier
                                .clip(VnShapes.pill)
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .clickable { name = known }
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(
            buildString {
                // This sentence always shows. The note about remembering is appended only when
                // remembers is true.
                append("Give two voices the same name if they are the same person.")
                // This note is added only when names are remembered across meetings.
                if (remembers) append(" Murmur will recognise this voice in your next meetings; voices stay on this computer.")
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(22.dp))
        // For Save: with the current name "A", typing " A " keeps Save disabled because the
        // trimmed text equals the current name. Only spaces count as blank and also disable it.
        // "B" enables it.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Clear is only offered when the voice already has a name. It saves an empty name.
            if (current.isNotEmpty()) {
                // Clear hands onSave an empty string. How an empty name is stored is up to the
                // caller.
                TextButton(onClick = {
                    onSave("")
                    onClose()
                }) { Text("Clear") }
            }
            Spacer(Modifier.weight(1f))
            // Cancel closes without calling onSave, so the typed text is never handed back.
            TextButton(onClick = onClose) { Text("Cancel") }
            Spacer(Modifier.width(8.dp))
            // Enabled only for a non-blank name that differs from the current one.
            Button(
                onClick = {
                    onSave(name)
                    onClose()
                },
                enabled = name.isNotBlank() && name.trim() != current,
                modifier = Modifier.testTag("save-voice-name"),
            ) { Text("Save") }
        }
    }
}
