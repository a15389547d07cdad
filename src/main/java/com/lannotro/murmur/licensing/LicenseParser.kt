package com.lannotro.murmur.licensing

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Splits and parses a license key.
 */
object LicenseParser {

    /** The two base64url parts of a key. */
    class ParsedKey(val payload: ByteArray, val signature: ByteArray)

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        /**
         * This only affects encoding, and this object only decodes.
         */
        builder.encodeDefaults = false
    }

    /** URL-safe base64, padding optional. */
    private val base64 = Base64.Default.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

    private val json = Json { configureJson(this) }

    /**
     * Splits a key into its payload and signature, or null if it is not a key at
     * all (wrong prefix, missing part, bad base64). Whitespace is stripped first.
     */
    fun splitKey(key: String): ParsedKey? {
        // Inner whitespace is removed too, so a key broken across lines still splits.
        val stripped = key.filterNot { it.isWhitespace() }
        // The prefix match ignores case, so "murmur-" is accepted.
        if (!stripped.startsWith("MURMUR-", ignoreCase = true)) return null
        // Drop the seven-character prefix.
        val body = stripped.substring(7)
        // Payload and signature are separated by the last '.'.
        val sep = body.lastIndexOf('.')
        // This rejects a body with no dot, an empty payload, or an empty signature. The payload
        // may contain dots, since only the last one separates.
        if (sep <= 0 || sep == body.length - 1) return null
        return try {
            ParsedKey(
                payload = base64.decode(body.substring(0, sep)),
                signature = base64.decode(body.substring(sep + 1)),
            )
        } catch (_: IllegalArgumentException) {
            // One bad part voids the whole key.
            null
        }
    }

    /**
     * Parses the signed payload. Null if it is not valid License JSON.
     */
    fun parseLicense(bytes: ByteArray): License? {
        return try {
            // decodeToString replaces invalid UTF-8 instead of throwing, so bad bytes surface as a
            // JSON failure.
            json.decodeFromString(License.serializer(), bytes.decodeToString())
        } catch (_: Exception) {
            // Malformed JSON is just not a valid license.
            null
        }
    }
}
