package app.ui

import com.lannotro.murmur.meeting.Utterance

/**
 * Finds the utterance a playback position falls inside.
 *
 * [utterances] must be sorted by [Utterance.startMs] ascending — the binary search below depends on it.
 */
object UtteranceLookup {
    /** The index of the utterance with the greatest [Utterance.startMs] `<= playbackMs`, else null
     *  (position is before the first utterance). A position in a gap between utterances maps to
     *  the previous one. */
    fun indexAtOrBefore(
        utterances: List<Utterance>,
        playbackMs: Long,
    ): Int? {
        var lo = 0
        var hi = utterances.size - 1
        var result = -1
        while (lo <= hi) {
            // ushr halves the sum correctly even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            if (utterances[mid].startMs <= playbackMs) {
                result = mid
                // A later start may still be <= playbackMs, so keep searching to the right.
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return if (result >= 0) result else null
    }
}
