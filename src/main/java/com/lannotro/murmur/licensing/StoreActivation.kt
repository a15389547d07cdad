package com.lannotro.murmur.licensing

import kotlinx.serialization.Serializable

/**
 * Stored result of a store license activation.
 */
@Serializable
data class StoreActivation(
    val key: String,
    val instanceId: String,
    val productId: Long,
    val licenseKeyId: Long,
    val name: String,
    val email: String,
    val createdAt: String,
    val expiresAt: String? = null,
    val variant: String? = null,
    val variantId: Long? = null,
    val subscription: Boolean = false,
    val confirmedAt: Long? = null,
    val ended: Boolean = false,
) {
    /** Converts this activation to a [License]; a missing, blank or "Default" variant maps to the personal plan. */
    fun toLicense(): License =
        License(
            key = "LS-$licenseKeyId",
            name = name,
            email = email,
            plan = if (variant.isNullOrBlank() || variant == "Default") "personal" else variant,
            issuedAt = createdAt.take(10),
        )
}
