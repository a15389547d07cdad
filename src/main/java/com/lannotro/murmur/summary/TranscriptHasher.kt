package com.lannotro.murmur.summary

import com.lannotro.murmur.meeting.MeetingTranscript

/**
 * Fingerprints a [MeetingTranscript] for the "transcript changed since summary" check.
 *
 * FNV-1a 64-bit over the utterance count plus each utterance's start and end offsets, returned as
 * an unsigned hex string.
 */
object TranscriptHasher {
  fun fingerprint(transcript: MeetingTranscript): String {
    // FNV-1a 64-bit offset basis, written as a signed Long.
    var hash = -0x340d631b7bdddcdbL
    fun mixByte(byte: Int) {
      // Long multiplication wraps modulo 2^64, as FNV requires.
      hash = (hash xor byte.toLong()) * 0x100000001b3L
    }
    fun mixLong(value: Long) {
      var remaining = value
      repeat(8) {
        // Always mixes all 8 bytes, low byte first, including for negative values.
        mixByte((remaining and 0xFF).toInt())
        remaining = remaining ushr 8
      }
    }
    // Only timings are hashed; editing utterance text keeps the same fingerprint.
    mixLong(transcript.utterances.size.toLong())
    for (utterance in transcript.utterances) {
      mixLong(utterance.startMs)
      mixLong(utterance.endMs)
    }
    // Unsigned hex with no zero padding, so the length varies.
    return hash.toULong().toString(16)
  }
}
