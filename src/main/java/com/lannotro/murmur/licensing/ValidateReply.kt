package com.lannotro.murmur.licensing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing any still decodes; without valid it reads false.
 */
@Serializable
internal class ValidateReply(
    /** Whether the key was accepted. */
    val valid: Boolean = false,
    /** When non-null and [valid] is false, the reason the key was refused. */
    val error: String? = null,
    /** The key's metadata, when the reply carries it. */
    @SerialName("license_key") val licenseKey: LicenseKeyInfo? = null,
)
