package com.lannotro.murmur.licensing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The store's meta object: the product, variant and customer a key belongs to.
 */
@Serializable
class MetaInfo(
    @SerialName("product_id") val productId: Long? = null,
    @SerialName("variant_id") val variantId: Long? = null,
    @SerialName("variant_name") val variantName: String? = null,
    @SerialName("customer_name") val customerName: String? = null,
    @SerialName("customer_email") val customerEmail: String? = null,
)
