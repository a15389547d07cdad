package com.lannotro.murmur.licensing

/** Verifies a signature over the given data. */
fun interface SignatureVerifier2 { fun verify(data: ByteArray, signature: ByteArray): Boolean }
