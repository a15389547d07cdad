/*
 * Serializable record whose id has no default, so decoding requires it.
 */
package com.lannotro.murmur.licensing

import kotlinx.serialization.Serializable

@Serializable
class InstanceInfo(
    val id: String,
)
