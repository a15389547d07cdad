/*
 * Implements the licensing HttpClient on the JDK's HttpClient. Fields are URL-encoded into a form
 * and POSTed with a 30-second timeout, and the status and body come back unchanged. One JDK client
 * is created per instance and reused for every request.
 */
package com.lannotro.murmur.licensing

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The [HttpClient] port over the JDK's own client: posts the fields form-encoded and asks for
 * JSON. Every answer comes back with its status and body, error statuses too, since the store
 * explains a refusal in the body; only a failed connection throws.
 */
class JdkHttpClient : HttpClient {
    /**
     * Created once and reused by every post.
     */
    private val client = java.net.http.HttpClient.newHttpClient()

    override suspend fun post(url: String, fields: Map<String, String>): HttpResponse {
        // Names and values are encoded as UTF-8, so a space becomes "+" and "&" becomes "%26". An
        // empty map gives an empty body.
        val form = fields.entries.joinToString("&") { (name, value) ->
            URLEncoder.encode(name, Charsets.UTF_8) + "=" + URLEncoder.encode(value, Charsets.UTF_8)
        }
        val request = HttpRequest.newBuilder(URI(url))
            .header("Accept", "application/json")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(form))
            .build()
        // send blocks, so it runs on the IO dispatcher. A connection failure or timeout throws an
        // IOException instead of returning.
        val response = withContext(Dispatchers.IO) { client.send(request, BodyHandlers.ofString()) }
        return HttpResponse(response.statusCode(), response.body())
    }
}
