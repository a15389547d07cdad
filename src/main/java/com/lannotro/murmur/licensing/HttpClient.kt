package com.lannotro.murmur.licensing

/**
 * The one network capability the license flow needs: post fields and return the
 * reply. A port, not a client, so the logic is testable without a network and
 * without coupling to any particular HTTP stack.
 */
interface HttpClient {
    /**
     * LicenseManager reads any exception thrown here as no connection and decodes whatever body
     * comes back.
     */
    suspend fun post(url: String, fields: Map<String, String>): HttpResponse
}
