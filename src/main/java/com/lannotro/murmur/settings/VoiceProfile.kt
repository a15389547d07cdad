/*
 * Serializable named voice embedding, with a meeting count and update time.
 */
package com.lannotro.murmur.settings

import kotlinx.serialization.Serializable

@Serializable
data class VoiceProfile(
    val name: String,
    val embedding: List<Float>,
    val meetings: Int = 1,
    val updatedAt: Long = 0L,
)
