/*
 * Turns transcript lines into action items by matching trigger phrases sentence by sentence.
 * extract splits each line into sentences and takes the first trigger in each. It drops call
 * chatter and triggers with nothing after them, then picks the assignee from the trigger's list
 * and the line's speaker or voice. It resolves the first due phrase through dueDate into the
 * epoch-ms start of that day. The phrase lists are used twice: joined into TRIGGER for matching,
 * and searched again to classify the matched phrase; keyOf then keeps the first item for each line
 * start and word sequence.
 */
package app.ui

import com.lannotro.murmur.meeting.Speaker
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Finds the action items in English meeting lines: the sentences where someone takes something on
 * ("I'll send…", "let me…", "we need to…") or asks for it ("can you…", "please…").
 *
 * - The assignee follows from who said it: your own commitments are [Assignee.YOU]; your requests
 *   and the other side's commitments are [Assignee.OTHERS]; the other side's requests are yours;
 *   "we" and "let's" make it [Assignee.EVERYONE]. Without a known side it stays unassigned, unless
 *   a numbered voice took it on.
 * - A due phrase (today, tomorrow, a weekday, next week, end of the week or month…) is resolved
 *   against the meeting's start in the given time zone, to the start of that day.
 */
object ActionItemExtractor {
    /**
     * Request phrases. Like the other lists, every entry is lowercase, because the matched phrase
     * is lowercased before it is looked up here.
     */
    private val ASK = listOf(
        "can you", "could you", "would you", "will you", "please", "let me know", "you need to", "you should",
    )
    /**
     * Phrases that commit the whole group; they decide the assignee before the speaker is looked
     * at.
     */
    private val WE = listOf(
        "we'll", "we will", "we need to", "we have to", "we should", "we must", "we're going to", "let's",
    )
    /**
     * Phrases where the speaker takes the item on; only these let the line's voice become the
     * item's ownerVoice.
     */
    private val SELF = listOf(
        "i'll", "i will", "i'm going to", "i am going to", "i'm gonna", "i need to", "i have to", "let me",
    )

    // Requests come first, so "let me know" is not read as "let me".
    private val TRIGGER = Regex("""\b(${(ASK + WE + SELF).joinToString("|")})\b""", RegexOption.IGNORE_CASE)

    /** Phrases that look like an action item but are talk about the call itself. */
    private val NOISE = Regex("""\b(let me (see|think)|can you (hear|see) (me|my screen))\b""", RegexOption.IGNORE_CASE)

    /**
     * Monday first, so an index here equals the ISO day number minus one, which dueDate relies on.
     */
    private val WEEKDAYS = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")

    /**
     * An optional preposition, then a relative day, a week or month end, or a weekday with an
     * optional next or this. Only the first match in a sentence is used.
     */
    private val DUE = Regex(
        """\b((by|on|before|until) )?(today|tonight|end of (the )?day|eod|tomorrow|next week|""" +
            """end of (the )?week|this week|end of (the )?month|((next|this) )?(${WEEKDAYS.joinToString("|")}))\b""",
        RegexOption.IGNORE_CASE,
    )

    fun extract(lines: List<NoteLine>, createdAt: Long, zone: TimeZone): List<ActionItem> {
        // Due phrases count from the meeting's start date in [zone], so rebuilding the notes later
        // resolves tomorrow to the same day.
        val today = Instant.fromEpochMilliseconds(createdAt).toLocalDateTime(zone).date
        return lines.flatMap { line ->
            splitSentences(line.text).mapNotNull { sentence ->
                // Curly apostrophes become straight ones; the length stays, so match ranges still fit.
                val plain = sentence.replace('\u2019', '\'')
                // Only the leftmost trigger counts; a sentence with none yields no item.
                val trigger = TRIGGER.find(plain) ?: return@mapNotNull null
                // "Yes, I will." takes nothing on: something must follow the trigger.
                if (NOISE.containsMatchIn(plain) || tokenize(plain.substring(trigger.range.last + 1)).isEmpty()) {
                    return@mapNotNull null
                }
                // The match may be capitalised, as in Can you, so it is lowercased before being
                // looked up in the lowercase lists.
                val phrase = trigger.value.lowercase()
                val assignee = when {
                    phrase in WE -> Assignee.EVERYONE
                    phrase in ASK -> when (line.speaker) {
                        Speaker.YOU -> Assignee.OTHERS
                        Speaker.OTHERS -> Assignee.YOU
                        null -> null
                    }
                    line.speaker == Speaker.YOU -> Assignee.YOU
                    line.speaker == Speaker.OTHERS || line.voice != null -> Assignee.OTHERS
                    else -> null
                }
                // Matched on the unaltered sentence so matchedDate keeps the wording as said; with
                // no due phrase both due fields stay null.
                val due = DUE.find(sentence)
                ActionItem(
                    text = sentence,
                    dueAtMs = due?.let { dueDate(it.value, today).atStartOfDayIn(zone).toEpochMilliseconds() },
                    sourceStartMs = line.startMs,
                    matchedDate = due?.value,
                    speaker = line.speaker,
                    assignee = assignee,
                    voice = line.voice,
                    // Only someone else who took the item on owns it by voice.
                    ownerVoice = if (assignee == Assignee.OTHERS && phrase in SELF) line.voice else null,
                )
            }
        }.distinctBy { keyOf(it) }
    }

    /** A key for [item] that stays the same when the notes are built again: its line's start and words. */
    fun keyOf(item: ActionItem): String = "${item.sourceStartMs}:${tokenize(item.text).joinToString(" ")}"

    /** The day [phrase] names, counted from [today]. Weeks start on Monday. */
    private fun dueDate(phrase: String, today: LocalDate): LocalDate {
        // The checks below are plain substring tests, so the branch order decides which phrase
        // wins.
        val words = phrase.lowercase()
        // Index 0 is Monday; -1 when no weekday is named.
        val weekday = WEEKDAYS.indexOfFirst { it in words }
        val todayIndex = today.dayOfWeek.isoDayNumber - 1
        // Worked on a Wednesday (index 2): next Friday is 7 - 2 + 4 = 9 days; Friday is (4 - 2 +
        // 6) % 7 + 1 = 2; Wednesday itself is 7; next week is 5, the coming Monday; end of the
        // week is 2. On a Saturday (5) the end of the week is (4 - 5 + 7) % 7 = 6. This week falls
        // into the week branch. The month branch returns the month's last day directly, as the
        // first plus one month minus one day. Today, tonight and end of day give 0.
        val days = when {
            // "next Friday" is the Friday of next week.
            weekday >= 0 && "next" in words -> 7 - todayIndex + weekday
            // A plain weekday is the next one to come, a week ahead when it is today.
            weekday >= 0 -> (weekday - todayIndex + 6) % 7 + 1
            "tomorrow" in words -> 1
            "next week" in words -> 7 - todayIndex
            // The end of the week is its Friday, or next week's once that has passed.
            "week" in words -> (4 - todayIndex + 7) % 7
            "month" in words -> return LocalDate(today.year, today.month, 1)
                .plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY)
            else -> 0
        }
        return today.plus(days, DateTimeUnit.DAY)
    }
}
