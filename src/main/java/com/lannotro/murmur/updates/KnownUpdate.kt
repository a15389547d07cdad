/*
 * Serializable record of a version and its URL, with optional notes and ReleaseFile that both
 * default to null.
 */
package com.lannotro.murmur.updates

import kotlinx.serialization.Serializable

@Serializable
data class KnownUpdate(
    val version: String,
    val url: String,
    val notes: String? = null,
    val file: ReleaseFile? = null,
)
