/*
 * Serializable segment with a millisecond start and end, text, an optional speaker and voice, and
 * an edited flag defaulting to false.
 */
package com.lannotro.murmur.meeting

import kotlinx.serialization.Serializable

@Serializable
data class Utterance(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val speaker: Speaker?,
    val voice: Int? = null,
    val edited: Boolean = false,
)
