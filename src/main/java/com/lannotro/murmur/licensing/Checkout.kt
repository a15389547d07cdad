package com.lannotro.murmur.licensing

/**
 * Checkout links and their display prices.
 */
data class Checkout(
    val buyUrl: String,
    val price: String?,
    val subscribeUrl: String?,
    val monthlyPrice: String?,
    val manageUrl: String?,
    val by: String?,
)
