package com.lannotro.murmur.licensing

import kotlinx.serialization.Serializable

/**
 * Who a key is licensed to: the signed payload of an offline key, or what a store activation
 * turns into. A payload without [product] decodes with null, which the product check refuses.
 */
@Serializable
data class License(
    val key: String,
    val name: String,
    val email: String,
    val plan: String,
    val issuedAt: String,
    val product: String? = null,
)
