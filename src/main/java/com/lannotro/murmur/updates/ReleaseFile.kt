/*
 * Describes one release file by its URLs, SHA-256 digest and size.
 */
package com.lannotro.murmur.updates

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseFile(
    val urls: List<String>,
    val sha256: String,
    val size: Long,
)
