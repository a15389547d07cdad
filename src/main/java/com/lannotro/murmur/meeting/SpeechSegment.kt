package com.lannotro.murmur.meeting

/** A stretch of speech from [startMs] to [endMs] by the diarization cluster [cluster]. */
data class SpeechSegment(
    val startMs: Long,
    val endMs: Long,
    val cluster: Int,
)
