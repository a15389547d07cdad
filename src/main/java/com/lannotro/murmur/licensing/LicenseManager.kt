package com.lannotro.murmur.licensing

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Redeems a Lemon Squeezy key.
 *
 * <p>Activation, validation and deactivation all go to Lemon Squeezy's License API
 * through the [HttpClient] port. Beyond what the store vouches for, this also checks
 * that the key belongs to an allowed product.
 *
 * <p>[validate] returns [LicenseState.UNKNOWN] (not ENDED) on transport failure.
 */
class LicenseManager(
    private val api: HttpClient,
    /** Product ids this build will accept. */
    val allowedProductIds: Set<Long>,
    /** Variant ids that get flagged on the resulting [StoreActivation]. */
    private val specialVariantIds: Set<Long> = emptySet(),
    private val instanceNameProvider: () -> String,
    private val baseUrl: String = "https://api.lemonsqueezy.com/v1/licenses",
) {
    /** What activation returns. */
    sealed interface ActivationResult {
        data class Activated(val activation: StoreActivation) : ActivationResult
        data class Refused(
            val problem: LicenseKeyError,
            /** Extra detail, such as the store's own message. */
            val detail: String? = null,
        ) : ActivationResult
    }

    /** Registers this machine against the key. Refuses keys from another product. */
    suspend fun activate(licenseKey: String): ActivationResult {
        val response = try {
            api.post(
                "$baseUrl/activate",
                mapOf("license_key" to licenseKey, "instance_name" to instanceNameProvider()),
            )
        } catch (_: Exception) {
            // Any exception from the port counts as no connection, even one not caused by the
            // network, because there is no reply to judge the key by.
            return ActivationResult.Refused(LicenseKeyError.NEEDS_INTERNET)
        }
        // An unreadable body leaves only the HTTP status to report, so it goes into the detail of
        // a STORE_ERROR.
        val parsed = decodeOrNull(ActivateReply.serializer(), response.body)
            ?: return ActivationResult.Refused(
                LicenseKeyError.STORE_ERROR,
                detail = "The store answered ${response.status}.",
            )

        // A key for some other Lemon Squeezy product "activates" fine but is not
        // ours: undo the success, and say plainly it is the wrong product.
        val instance = parsed.instance
        val productId = parsed.meta?.productId
        // Only a successful activation with a known product id outside the allowed set is undone.
        // A missing product id is not deactivated here; it falls through to the refusal below.
        if (parsed.activated && instance != null && productId != null && productId !in allowedProductIds) {
            // The result is ignored, so the key is refused as OTHER_PRODUCT whether or not the
            // slot was freed.
            deactivate(licenseKey, instance.id)
            return ActivationResult.Refused(LicenseKeyError.OTHER_PRODUCT)
        }

        val key = parsed.licenseKey
        // All four must be present to build a StoreActivation. If any is missing, the reply is a
        // refusal classified from the store's error text.
        return if (parsed.activated && instance != null && productId != null && key != null) {
            ActivationResult.Activated(
                StoreActivation(
                    key = licenseKey,
                    instanceId = instance.id,
                    productId = productId,
                    licenseKeyId = key.id,
                    name = parsed.meta?.customerName.orEmpty(),
                    email = parsed.meta?.customerEmail.orEmpty(),
                    createdAt = key.createdAt.orEmpty(),
                    expiresAt = key.expiresAt,
                    variant = parsed.meta?.variantName,
                    variantId = parsed.meta?.variantId,
                    subscription = parsed.meta?.variantId?.let { it in specialVariantIds } ?: false,
                ),
            )
        } else {
            ActivationResult.Refused(classifyFailure(parsed.error, key), detail = parsed.error)
        }
    }

    /**
     * The three answers [validate] can give.
     *
     * <p>ENDED is reserved for the store reporting the key expired or disabled.
     * Anything else — no internet, a store hiccup, a reply we could not read, any
     * other status — is UNKNOWN.
     */
    enum class LicenseState { ACTIVE, ENDED, UNKNOWN }

    /** Asks whether this machine's activation still holds. */
    suspend fun validate(licenseKey: String, instanceId: String): LicenseState {
        val response = try {
            api.post("$baseUrl/validate", mapOf("license_key" to licenseKey, "instance_id" to instanceId))
        } catch (_: Exception) {
            return LicenseState.UNKNOWN
        }
        val parsed = decodeOrNull(ValidateReply.serializer(), response.body)
            ?: return LicenseState.UNKNOWN
        // A missing key or status lands in else. An "active" key with valid false is UNKNOWN,
        // because only "expired" or "disabled" proves the key has ended.
        return when (parsed.licenseKey?.status) {
            "active" -> if (parsed.valid) LicenseState.ACTIVE else LicenseState.UNKNOWN
            "expired", "disabled" -> LicenseState.ENDED
            // Any other status: we cannot prove the key has ended.
            else -> LicenseState.UNKNOWN
        }
    }

    /**
     * Frees this machine's activation slot.
     *
     * Returns true when the store confirms the deactivation, and also when it
     * reports the key as already expired; false otherwise (no internet, an
     * unreadable reply, or the store refused it).
     */
    suspend fun deactivate(licenseKey: String, instanceId: String): Boolean {
        val response = try {
            api.post("$baseUrl/deactivate", mapOf("license_key" to licenseKey, "instance_id" to instanceId))
        } catch (_: Exception) {
            return false
        }
        val parsed = decodeOrNull(DeactivateReply.serializer(), response.body)
        // An unreadable reply makes both sides false. An expired key counts as success even if the
        // store did not deactivate it.
        return parsed?.deactivated == true || parsed?.licenseKey?.status == "expired"
    }

    /** Maps Lemon Squeezy's free-text failure onto something the caller can act on. */
    private fun classifyFailure(message: String?, info: LicenseKeyInfo?): LicenseKeyError {
        // Order matters: the message tests win over the key's status. A message naming the
        // activation limit on an expired key gives ACTIVATION_LIMIT. A null message is read as
        // empty, so only the status can match.
        val word = (message ?: "").lowercase()
        return when {
            "not found" in word -> LicenseKeyError.NOT_FOUND
            "activation limit" in word -> LicenseKeyError.ACTIVATION_LIMIT
            info?.status == "expired" || "expired" in word -> LicenseKeyError.EXPIRED
            info?.status == "disabled" || "disabled" in word -> LicenseKeyError.REVOKED
            else -> LicenseKeyError.STORE_ERROR
        }
    }

    /**
     * Decodes the store's reply, and yields null rather than throwing when it
     * cannot be decoded. Every caller answers null with something safe (an
     * UNKNOWN state, a STORE_ERROR, or false).
     */
    private fun <T> decodeOrNull(
        serializer: KSerializer<T>,
        body: String,
    ): T? = try {
        // Every exception gives null, whether it is malformed JSON or a missing required field.
        json.decodeFromString(serializer, body)
    } catch (_: Exception) {
        null
    }

    /**
     * Cheap, offline, pre-flight check that something *looks* like a license key
     * (not "is" one): 16 to 64 letters, digits or dashes after trimming. Rejects
     * keys with the {@code MURMUR-} prefix.
     */
    companion object {
        /**
         * Unknown fields in the store's reply are skipped, and missing nullable fields decode as
         * null.
         */
        private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
        fun isWellFormed(key: String): Boolean {
            val trimmed = key.trim()
            // Length is counted after trimming, so a 15-character key padded with spaces is still
            // rejected.
            if (trimmed.length !in 16..64) return false
            // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
            if (!trimmed.all { it.isLetterOrDigit() || it == '-' }) return false
            // This is the prefix LicenseParser.splitKey requires, so such keys are not treated as
            // store keys.
            if (trimmed.startsWith("MURMUR-", ignoreCase = true)) return false
            return true
        }
    }
}
