/*
 * Models a release announcement that is decoded with kotlinx.serialization.
 */
package com.lannotro.murmur.updates

import kotlinx.serialization.Serializable

/**
 * Only version is required; any omitted field decodes to null or an empty map.
 */
@Serializable
internal data class ReleaseFeed(
    val version: String,
    val released: String? = null,
    val notes: String? = null,
    val page: String? = null,
    val downloads: Map<String, String> = emptyMap(),
    val files: Map<String, ReleaseFile> = emptyMap(),
)
