package com.lannotro.murmur.licensing

/**
 * What Murmur remembers between launches about its trial.
 */
data class TrialMarks(val startedAt: Long, val lastSeenAt: Long)
