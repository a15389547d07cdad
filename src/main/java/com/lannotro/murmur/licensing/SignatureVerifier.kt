package com.lannotro.murmur.licensing

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * A [SignatureVerifier2] that checks Ed25519 signatures against an X.509-encoded,
 * Base64 public key.
 */
internal class Ed25519Verifier(publicKeyBase64: String) : SignatureVerifier2 {

    /**
     * Decoding and key parsing run at construction, so a malformed key throws here rather than
     * inside verify.
     */
    private val publicKey: PublicKey = KeyFactory.getInstance("Ed25519")
        .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64.trim())))

    override fun verify(message: ByteArray, signature: ByteArray): Boolean = try {
        // A fresh Signature per call, because the instance holds state between initVerify and
        // verify.
        Signature.getInstance("Ed25519").run {
            initVerify(publicKey)
            update(message)
            verify(signature)
        }
    } catch (e: Exception) {
        // Any failure to run the check counts as an invalid signature.
        false
    }

    companion object {
        /** A verifier for [publicKeyBase64], or null when no key is configured (blank). */
        fun fromBase64OrNull(publicKeyBase64: String): Ed25519Verifier? =
            publicKeyBase64.takeIf { it.isNotBlank() }?.let { Ed25519Verifier(it) }
    }
}
