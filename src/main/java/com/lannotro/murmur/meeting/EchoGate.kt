package com.lannotro.murmur.meeting

import kotlin.math.sqrt

/**
 * Decides which microphone frames are only the echo of the speaker signal.
 *
 * The reference is the speaker signal some frames EARLIER, because sound
 * takes a moment to travel from the speaker to the mic. The delay is estimated
 * from the capture itself, by cross-correlating the two streams, rather than
 * assumed.
 *
 * The comparison is one-sided on purpose: it only ever discards frames that are
 * most plausibly the echo.
 */
internal object EchoGate {

    /** The delay and the gain the echo needs to reach the mic, as measured from a capture. */
    data class Estimate(val delayFrames: Int, val gain: Float)

    /**
     * True for each mic frame that should be treated as echo and dropped.
     * [mic] and [speaker] are parallel frames from the two capture streams; they
     * need not be the same length, only the common prefix is compared.
     */
    fun gate(mic: FloatArray, speaker: FloatArray): BooleanArray {
        val n = minOf(mic.size, speaker.size)
        /**
         * Without an estimate nothing is dropped, because a fresh BooleanArray is all false.
         */
        val estimate = estimateDelay(mic, speaker, n) ?: return BooleanArray(n)
        val delayFrames = estimate.delayFrames

        return BooleanArray(n) { i ->
            val reference = maxAbsInWindow(speaker, i, delayFrames, n)
            // With gain 0.5 and reference 0.1 the threshold is max(3 × 0.5 × 0.1, 0.0001) = 0.15,
            // and any quieter mic frame counts as echo.
            isEcho(mic[i], reference, estimate.gain)
        }
    }

    /**
     * Measure the delay between the mic and the speaker, and the gain the echo
     * needs to reach the mic, from the first [n] frames of a capture. The gain is
     * the median ratio of mic to reference over the frames where the reference is
     * audible; fewer than [min] such frames give no estimate.
     */
    fun estimateDelay(
        mic: FloatArray,
        speaker: FloatArray,
        n: Int = minOf(mic.size, speaker.size),
        min: Int = 1,
    ): Estimate? {
        val delayFrames = bestLag(mic, speaker, n)
        val gains = ArrayList<Float>()
        for (i in 0 until n) {
            val reference = maxAbsInWindow(speaker, i, delayFrames, n)
            // Near-silent reference frames are skipped, so the ratio never divides by a value at
            // or below NOISE_FLOOR.
            if (reference > NOISE_FLOOR) gains += mic[i] / reference
        }
        if (gains.size < min) return null

        // This takes the upper median: with 4 gains the index is 2, the third smallest. At least
        // [min] gains are present here.
        gains.sort()
        return Estimate(delayFrames, gains[gains.size / 2])
    }

    /**
     * The lag that lines the movement of the mic up against the movement of the
     * speaker: the cross-correlation of the frame-to-frame differences of both
     * signals, maximised over lags 0..[MAX_DELAY_FRAMES].
     */
    fun bestLag(mic: FloatArray, speaker: FloatArray, n: Int): Int {
        var best = 0
        var bestScore = 0.0
        for (lag in 0..MAX_DELAY_FRAMES) {
            var score = 0.0
            // Starting at lag + 1 keeps k - lag - 1 at 0 or above. When n ≤ lag + 1 the score
            // stays 0.
            for (k in lag + 1 until n) {
                // Differences are used instead of levels, so a constant offset in either stream
                // adds nothing to the score.
                score += (mic[k] - mic[k - 1]).toDouble() * (speaker[k - lag] - speaker[k - lag - 1]).toDouble()
            }
            // Lag 0 always seeds the best, even with a negative score. The strict > keeps the
            // smaller lag on ties.
            if (lag == 0 || score > bestScore) {
                bestScore = score
                best = lag
            }
        }
        return best
    }

    /** True when [value] lies below an audible [level]. */
    fun isBelowLevel(value: Float, level: Float): Boolean = level > NOISE_FLOOR && value < level

    /**
     * True when [value] can be explained as [reference] reaching the mic at
     * [gain]; the margin keeps loudness variation from costing real speech.
     */
    fun isEcho(value: Float, reference: Float, gain: Float): Boolean =
        reference > NOISE_FLOOR && value < maxOf(DOMINANCE_MARGIN * gain * reference, MIN_ECHO_LEVEL)

    /**
     * Peak of [samples] within two frames of mic frame [i] shifted back by
     * [delayFrames]; frames outside 0 until [n] are ignored.
     */
    fun maxAbsInWindow(samples: FloatArray, i: Int, delayFrames: Int, n: Int): Float {
        val center = i - delayFrames
        var peak = 0f
        for (k in center - 2..center + 2) {
            // The peak starts at 0, so a window lying wholly outside 0 until n gives 0.
            if (k in 0 until n && samples[k] > peak) peak = samples[k]
        }
        return peak
    }

    fun rms(samples: FloatArray): Float {
        // Empty input returns 0 instead of dividing by zero.
        if (samples.isEmpty()) return 0f
        var sum = 0.0
        // The sum is kept in Double so long blocks lose no precision.
        for (s in samples) sum += s.toDouble() * s
        return sqrt(sum / samples.size).toFloat()
    }

    // Reference energy below this is inaudible; nothing is treated as echo against it.
    private const val NOISE_FLOOR = 0.005f

    /** The largest lag, in frames, that the delay search considers. */
    private const val MAX_DELAY_FRAMES = 20

    /**
     * How far above the expected echo energy the mic must climb before it counts
     * as the wearer speaking over the echo.
     */
    private const val DOMINANCE_MARGIN = 3f

    /** Lower bound of the echo threshold. */
    private const val MIN_ECHO_LEVEL = 0.0001f
}
