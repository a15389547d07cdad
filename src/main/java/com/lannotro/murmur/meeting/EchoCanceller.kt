package com.lannotro.murmur.meeting

/**
 * Gates echo out of the microphone stream in real time. Blocks in which the
 * microphone is merely an attenuated copy of the speaker are emptied rather
 * than having the speaker signal subtracted from them, so a failure costs at
 * most a missing block.
 */
internal class EchoCanceller {

    // Ring buffers of per-block RMS levels of both streams.
    private val micHistory = FloatArray(HISTORY_FRAMES)
    private val speakerHistory = FloatArray(HISTORY_FRAMES)
    private var blockCount = 0L
    private var delayEstimate: EchoGate.Estimate? = null

    /** Returns the corrected microphone block (zeroed when the block is echo). */
    fun cancel(mic: FloatArray, speaker: FloatArray): FloatArray {
        val micRms = EchoGate.rms(mic)
        // The slot is taken before the increment, so the newest block sits at (blockCount - 1) %
        // HISTORY_FRAMES.
        val slot = (blockCount % HISTORY_FRAMES).toInt()
        micHistory[slot] = micRms
        speakerHistory[slot] = EchoGate.rms(speaker)
        blockCount++

        // Re-estimate every 10 blocks at first, then every 50.
        if (blockCount % (if (blockCount <= 150L) 10L else 50L) == 0L) updateDelayEstimate()

        val delay = delayEstimate
        if (delay == null) {
            // No estimate yet: compare against the loudest recent speaker block.
            var reference = 0f
            // This scans blocks 0..20 back, the same lags the delay search covers.
            for (k in 0 until CAUSAL_WINDOW) reference = maxOf(reference, referenceAt(k))
            // The mic passes through unless it is quieter than an audible recent speaker peak.
            if (!EchoGate.isBelowLevel(micRms, reference)) return mic
            return FloatArray(mic.size)
        }

        // The reference peak around the estimated delay.
        var reference = 0f
        // The window runs from delay - 2 to delay + 12 blocks back, so delay 5 scans blocks 3..17.
        // Blocks outside the history read as 0.
        for (k in delay.delayFrames - 2..delay.delayFrames + 2 + CLOSE_WINDOW) {
            reference = maxOf(reference, referenceAt(k))
        }
        return if (EchoGate.isEcho(micRms, reference, delay.gain)) FloatArray(mic.size) else mic
    }

    /**
     * The speaker level [fromNow] blocks in the past, or zero when that lies
     * outside the recorded history.
     */
    private fun referenceAt(fromNow: Int): Float {
        // Blocks never written, or older than the history and already overwritten, read as 0.
        if (fromNow < 0 || fromNow >= minOf(blockCount, HISTORY_FRAMES.toLong())) return 0f
        // With blockCount 1502 and fromNow 0, this reads slot 1501 % 1500 = 1.
        return speakerHistory[((blockCount - 1L - fromNow) % HISTORY_FRAMES).toInt()]
    }

    /**
     * Estimates the delay and gain from the blocks in the history. Without a
     * new estimate the previous one is kept.
     */
    private fun updateDelayEstimate() {
        val count = minOf(blockCount, HISTORY_FRAMES.toLong()).toInt()
        val oldest = blockCount - count
        // The ring is unrolled oldest first: with blockCount 1600, index 0 reads slot 100.
        val mic = FloatArray(count) { micHistory[((oldest + it) % HISTORY_FRAMES).toInt()] }
        val speaker = FloatArray(count) { speakerHistory[((oldest + it) % HISTORY_FRAMES).toInt()] }
        // An estimate needs 25 audible blocks, so the checks at blocks 10 and 20 always yield
        // null. Block 30 is the first that can succeed, and a null keeps the old estimate.
        delayEstimate = EchoGate.estimateDelay(mic, speaker, count, min = MIN_AUDIBLE_BLOCKS) ?: return
    }

    companion object {
        private const val HISTORY_FRAMES = 1500
        private const val CAUSAL_WINDOW = 21
        private const val CLOSE_WINDOW = 10
        private const val MIN_AUDIBLE_BLOCKS = 25
    }
}
