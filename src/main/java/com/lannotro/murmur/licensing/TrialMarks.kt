package com.lannotro.murmur.licensing

import kotlinx.serialization.Serializable

/**
 * What Murmur remembers between launches about its trial.
 */
@Serializable
data class TrialMarks(val startedAt: Long, val lastSeenAt: Long)
