package com.lannotro.murmur.meeting

import kotlin.math.max
import kotlin.math.min

/** Assigns diarization "who spoke when" segments to the utterances of a transcript as numbered voices. */
object SpeakerClusterer {

    class ClusterResult(
        val utterances: List<Utterance>,
        val talkMs: Map<Int, Long>,
        val clusterOfVoice: Map<Int, Int>,
    )

    // Orders utterance indices by the start time of the utterance they point to.
    private class UtteranceStartComparator(
        private val utterances: List<Utterance>,
    ) : Comparator<Int> {
        override fun compare(a: Int, b: Int): Int =
            utterances[a].startMs.compareTo(utterances[b].startMs)
    }

    private class SegmentStartComparator : Comparator<SpeechSegment> {
        override fun compare(a: SpeechSegment, b: SpeechSegment): Int =
            a.startMs.compareTo(b.startMs)
    }

    /**
     * Assigns each utterance a voice ([Utterance.voice]) by matching it against the diarization
     * [segments], and numbers the voices in first-spoken order starting at [firstId].
     *
     * - [eligible] gates which utterances get a voice.
     * - An utterance matches a cluster by time overlap; if none, the closest segment within 600 ms
     *   is used; else no voice.
     * - Each cluster label gets its own voice.
     *
     * Also sums the talk time per voice and maps each voice back to its cluster label.
     */
    fun cluster(
        utterances: List<Utterance>,
        segments: List<SpeechSegment>,
        firstId: Int = 1,
        eligible: (Utterance) -> Boolean = { true },
    ): ClusterResult {
        // Without segments, utterances come back unchanged and both maps are empty.
        if (segments.isEmpty()) return ClusterResult(utterances, emptyMap(), emptyMap())

        // Index-aligned with utterances; null means ineligible or unmatched.
        val labelOfIndex = utterances.map { utterance ->
            if (eligible(utterance)) matchSpeakerCluster(utterance, segments) else null
        }
        val voiceOfLabel = LinkedHashMap<Int, Int>()
        // Visiting utterances by start time numbers voices in first-spoken order, not list order.
        // sortedWith is stable, so equal starts keep list order.
        utterances.indices.sortedWith(UtteranceStartComparator(utterances)).forEach { index ->
            val label = labelOfIndex[index] ?: return@forEach
            // Gives consecutive ids, e.g. firstId 1 with labels first heard as 7 then 3 gives
            // voices 1 and 2.
            if (label !in voiceOfLabel) voiceOfLabel[label] = firstId + voiceOfLabel.size
        }
        val talkMs = HashMap<Int, Long>()
        val labelled = utterances.mapIndexed { index, utterance ->
            val label = labelOfIndex[index] ?: return@mapIndexed utterance
            val voice = voiceOfLabel.getValue(label)
            // A negative duration adds 0, so talk time never shrinks.
            talkMs[voice] = (talkMs[voice] ?: 0L) + max(utterance.endMs - utterance.startMs, 0L)
            utterance.copy(voice = voice)
        }
        return ClusterResult(
            utterances = labelled,
            talkMs = talkMs,
            clusterOfVoice = voiceOfLabel.entries.associate { (label, voice) -> voice to label },
        )
    }

    /**
     * Keeps the dominant speaker (by talk-time) as plain "You" and shows the rest of the user's
     * utterances as anonymous "Others" voices, numbered in order of appearance.
     */
    fun clusterUtterances(
        utterances: List<Utterance>,
        segments: List<SpeechSegment>,
    ): ClusterResult {
        // Null only when segments is empty.
        val dominant = dominantSpeaker(segments)
            ?: return ClusterResult(utterances, emptyMap(), emptyMap())
        // Only utterances attributed to "You" are matched against the segments.
        val base = cluster(utterances, segments) { isYouUtterance(it) }
        // Holds the voice given to the dominant cluster, not the cluster itself. It is null when
        // no "You" utterance matched that cluster, and then every matched voice becomes "Others".
        val dominantVoice = base.clusterOfVoice.entries.firstOrNull { it.value == dominant }?.key
        // "Others" speakers are numbered in order of appearance. The dominant (You) speaker keeps a
        // null voice, so it shows as plain "You" rather than a numbered voice.
        val othersVoice = mutableMapOf<Int, Int>()
        val labelled = base.utterances.map { utterance ->
            val voice = utterance.voice ?: return@map utterance
            if (dominantVoice != null && voice == dominantVoice) {
                utterance.copy(voice = null)
            } else {
                // Renumbers from 1 in list order of base.utterances, independent of firstId.
                val n = othersVoice.getOrPut(voice) { othersVoice.size + 1 }
                utterance.copy(speaker = Speaker.OTHERS, voice = n)
            }
        }
        // Only "Others" voices are kept, so the dominant voice has no talk time or cluster entry.
        return ClusterResult(
            utterances = labelled,
            talkMs = base.talkMs.entries
                .mapNotNull { (voice, ms) -> othersVoice[voice]?.let { n -> n to ms } }
                .toMap(),
            clusterOfVoice = base.clusterOfVoice.entries
                .mapNotNull { (voice, cluster) -> othersVoice[voice]?.let { n -> n to cluster } }
                .toMap(),
        )
    }

    /**
     * Millisecond times where the speaker cluster changes between consecutive segments (ordered by
     * start): the next segment's start when the two touch or overlap, the midpoint of a gap shorter
     * than one second, and nothing for longer gaps.
     */
    fun speakerChangePoints(segments: List<SpeechSegment>): List<Long> =
        segments.sortedWith(SegmentStartComparator()).zipWithNext().mapNotNull { (a, b) ->
            when {
                a.cluster == b.cluster -> null
                b.startMs <= a.endMs -> b.startMs // touching or overlapping: split where B starts
                // A gap of exactly 1000 ms gives no point. For example, end 1000 and start 1400
                // splits at 1200.
                b.startMs - a.endMs < 1000 ->
                    (a.endMs + b.startMs) / 2 // short gap: split in its middle
                else -> null
            }
        }

    /** The speaker with the most total speech time — treated as the user's own voice. */
    fun dominantSpeaker(segments: List<SpeechSegment>): Int? =
        segments.groupBy { it.cluster }
            .maxByOrNull { group -> group.value.sumOf { it.endMs - it.startMs } }
            ?.key

    /**
     * The speaker cluster with the greatest overlap with this utterance. If the turn does not
     * overlap a diarization segment at all, falls back to the nearest segment within a small gap
     * so the turn still gets a speaker label.
     */
    private fun matchSpeakerCluster(
        utterance: Utterance,
        segments: List<SpeechSegment>,
    ): Int? {
        val overlapByCluster = HashMap<Int, Long>()
        for (segment in segments) {
            val overlap =
                min(utterance.endMs, segment.endMs) - max(utterance.startMs, segment.startMs)
            if (overlap > 0) {
                overlapByCluster[segment.cluster] = (overlapByCluster[segment.cluster] ?: 0L) + overlap
            }
        }
        // Overlap wins whenever any segment overlaps by more than 0 ms. The nearest-segment
        // fallback runs only otherwise.
        overlapByCluster.maxByOrNull { it.value }?.let { return it.key }

        // No overlap — attribute to the single nearest segment if it's within 600 ms.
        val nearest = segments.minByOrNull {
            // Distance between intervals. Touching ones give 0, e.g. utterance 5000–6000 and
            // segment 6400–7000 give 400.
            max(it.startMs - utterance.endMs, utterance.startMs - it.endMs)
        } ?: return null
        val gap = max(nearest.startMs - utterance.endMs, utterance.startMs - nearest.endMs)
        // 600 ms itself still matches.
        return if (gap <= 600) nearest.cluster else null
    }

    private fun isYouUtterance(utterance: Utterance): Boolean =
        utterance.speaker == Speaker.YOU
}
