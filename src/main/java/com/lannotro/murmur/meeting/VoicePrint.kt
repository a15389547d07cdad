/*
 * Serializable record of a voice number, optional speaker side, talk time and a float embedding
 * that defaults to empty.
 */
package com.lannotro.murmur.meeting

import kotlinx.serialization.Serializable

@Serializable
data class VoicePrint(
    val voice: Int,
    val side: Speaker?,
    val talkMs: Long,
    val embedding: List<Float> = emptyList(),
)
