package com.lannotro.murmur.meeting

/** Which of the two capture streams, microphone and system audio, actually recorded audio. */
data class RecordedSources(val mic: Boolean, val system: Boolean)
