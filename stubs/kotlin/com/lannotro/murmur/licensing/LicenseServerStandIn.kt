// Stands in for the store's licence server (Lemon Squeezy's License API, /v1/licenses), which
// cannot be had here. It refuses every call as the store refuses an unknown key: activate "not
// found", validate "not valid", deactivate "not found".
package com.lannotro.murmur.licensing

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** The refusal this stand-in gives for each call, by the last part of its path. */
private val refusals = mapOf(
    "activate" to """{"activated":false,"error":"license_key not found.","license_key":null,"instance":null,"meta":null}""",
    "validate" to """{"valid":false,"error":"license_key not valid.","license_key":null,"instance":null,"meta":null}""",
    "deactivate" to """{"deactivated":false,"error":"license_key not found.","license_key":null,"meta":null}""",
)

/** Serves the refusals at `http://<loopback>:<port>/v1/licenses/...`; port 0 takes a free one. */
fun startLicenseServerStandIn(port: Int): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/v1/licenses/") { exchange ->
            val body = (refusals[exchange.requestURI.path.substringAfterLast('/')] ?: """{"error":"Not found."}""").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

/** Runs the stand-in on port 8788 until stopped. */
fun main() {
    startLicenseServerStandIn(8788)
}
