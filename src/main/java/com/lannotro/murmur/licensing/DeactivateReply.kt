/*
 * Models a decoded deactivation reply; absent keys decode as false or null.
 */
package com.lannotro.murmur.licensing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class DeactivateReply(
    val deactivated: Boolean = false,
    @SerialName("license_key") val licenseKey: LicenseKeyInfo? = null,
)
