/*
 * Models a decoded activation reply.
 */
package com.lannotro.murmur.licensing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults, so absent keys decode as false or null; licenseKey reads license_key.
 */
@Serializable
class ActivateReply(
    val activated: Boolean = false,
    val error: String? = null,
    @SerialName("license_key") val licenseKey: LicenseKeyInfo? = null,
    val instance: InstanceInfo? = null,
    val meta: MetaInfo? = null,
)
