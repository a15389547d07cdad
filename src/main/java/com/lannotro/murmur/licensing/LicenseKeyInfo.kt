package com.lannotro.murmur.licensing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The store's license_key object. id has no default, so decoding fails if it is absent.
 */
@Serializable
class LicenseKeyInfo(
    val id: Long,
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
