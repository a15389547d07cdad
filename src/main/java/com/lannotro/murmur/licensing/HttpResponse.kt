package com.lannotro.murmur.licensing

/**
 * Just enough of an HTTP response: the status and the body as text.
 */
class HttpResponse(val status: Int, val body: String)
