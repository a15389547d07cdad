package com.lannotro.murmur.meeting

/** Clock-style offset within a recording: "m:ss", or "h:mm:ss" once past an hour. */
fun formatClock(ms: Long): String {
    // Negative input clamps to 0, and sub-second remainders are truncated.
    val totalSeconds = ms.coerceAtLeast(0) / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    // 3725000 ms gives "1:02:05" and 65000 ms gives "1:05".
    return if (hours > 0) "$hours:${minutes.pad2()}:${seconds.pad2()}"
    else "$minutes:${seconds.pad2()}"
}

/** Compact total duration for the meeting list: "42 min", "1 h 05 min", "30 s". */
fun formatDuration(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0) / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    return when {
        hours > 0 -> "$hours h ${minutes.pad2()} min"
        // 59999 ms falls here and gives "59 s".
        minutes > 0 -> "$minutes min"
        else -> "$totalSeconds s"
    }
}

private fun Long.pad2(): String = toString().padStart(2, '0')
