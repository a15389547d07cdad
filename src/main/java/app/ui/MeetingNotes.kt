package app.ui

import com.lannotro.murmur.meeting.Meeting
import kotlinx.datetime.TimeZone

/** The notes derived from a meeting's transcript. */
data class MeetingNotes(
    val keyPoints: List<NoteLine>,
    val actionItems: List<ActionItem>,
    /** Whether action items were extracted for this meeting's language. */
    val actionItemsSupported: Boolean,
) {
    /**
     * This ignores actionItemsSupported, so notes with no key points and unsupported action items
     * still count as empty.
     */
    val isEmpty: Boolean get() = keyPoints.isEmpty() && actionItems.isEmpty()

    companion object Factory {
        /**
         * Build the notes for [meeting], or null when it has no transcript. Key points are derived
         * for every meeting regardless of the transcript's language. Action items are only extracted
         * when the language is English or unknown; [MeetingNotes.actionItemsSupported] records this.
         * Texts already returned as action items are not repeated as key points.
         */
        fun createNotes(meeting: Meeting, zone: TimeZone = TimeZone.currentSystemDefault()): MeetingNotes? {
            // A missing transcript gives null, while a transcript with no utterances gives empty
            // notes.
            val transcript = meeting.transcript ?: return null
            val lines = transcript.utterances.map {
                NoteLine(text = it.text, startMs = it.startMs, speaker = it.speaker, voice = it.voice)
            }

            val language = transcript.language
            // A null language counts as English. The prefix test also accepts region tags such as
            // "en-GB", but it is case-sensitive.
            val isEnglish = language == null || language.startsWith("en")
            val actionItems = if (isEnglish) ActionItemExtractor.extract(lines, meeting.createdAt, zone) else emptyList()
            // Action items are extracted first so that their texts can be excluded from the key
            // points.
            val keyPoints = KeyPointExtractor.extractKeyPoints(lines, excluded = actionItems.map { it.text })

            return MeetingNotes(keyPoints = keyPoints, actionItems = actionItems, actionItemsSupported = isEnglish)
        }
    }
}
