/*
 * Names a speaker for display and scores two float vectors by cosine similarity.
 */
package com.lannotro.murmur.meeting

import kotlin.math.sqrt

fun speakerLabel(
    speaker: Speaker?,
    voice: Int?,
    labels: Map<Int, String>,
): String? = when {
    speaker == Speaker.YOU -> "You"
    // A blank or missing label falls back to the number, so voice 2 gives "Speaker 2".
    voice != null -> labels[voice]?.takeIf { it.isNotBlank() } ?: "Speaker $voice"
    speaker == Speaker.OTHERS -> "Others"
    else -> null
}

fun cosineSimilarity(a: List<Float>, b: List<Float>): Float {
    if (a.isEmpty() || a.size != b.size) return 0f
    var dot = 0.0
    var na = 0.0
    var nb = 0.0
    for (i in a.indices) {
        dot += (a[i] * b[i]).toDouble()
        na += (a[i] * a[i]).toDouble()
        nb += (b[i] * b[i]).toDouble()
    }
    // A zero-length vector yields 0 instead of dividing by zero.
    return if (na == 0.0 || nb == 0.0) 0f else (dot / (sqrt(na) * sqrt(nb))).toFloat()
}
