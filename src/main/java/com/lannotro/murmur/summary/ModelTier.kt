package com.lannotro.murmur.summary

/**
 * One downloadable summarization model. `needsGpuMb` is what the model needs on the GPU path;
 * `needsCpuMb` is what it needs on the CPU path. `promise` describes the summary quality.
 */
enum class ModelTier(
    val id: String,
    val label: String,
    val fileName: String,
    val url: String,
    val sha256: String,
    val bytes: Long,
    val needsGpuMb: Int,
    val needsCpuMb: Int,
    val promise: String,
) {
    // Smallest download and lowest memory need.
    LITE(
        "qwen3.5-0.8b",
        "Lite",
        "Qwen3.5-0.8B-Q4_K_M.gguf",
        "https://huggingface.co/unsloth/Qwen3.5-0.8B-GGUF/resolve/6ab461498e2023f6e3c1baea90a8f0fe38ab64d0/Qwen3.5-0.8B-Q4_K_M.gguf",
        "bd258782e35f7f458f8aced1adc053e6e92e89bc735ba3be89d38a06121dc517",
        532_517_120L, 1400, 1700,
        promise = "A short overview. It doesn't reliably list decisions.",
    ),

    /**
     * Tiers are declared from smallest to largest. largestFitting depends on this order.
     */
    STANDARD(
        "qwen3.5-2b",
        "Standard",
        "Qwen3.5-2B-Q4_K_M.gguf",
        "https://huggingface.co/unsloth/Qwen3.5-2B-GGUF/resolve/f6d5376be1edb4d416d56da11e5397a961aca8ae/Qwen3.5-2B-Q4_K_M.gguf",
        "aaf42c8b7c3cab2bf3d69c355048d4a0ee9973d48f16c731c0520ee914699223",
        1_280_835_840L, 2100, 3000,
        promise = "An overview with the main points. It misses some decisions, so check the sources.",
    ),

    // Largest download and highest memory need.
    BEST(
        "qwen3.5-4b",
        "Best",
        "Qwen3.5-4B-Q4_K_M.gguf",
        "https://huggingface.co/unsloth/Qwen3.5-4B-GGUF/resolve/e87f176479d0855a907a41277aca2f8ee7a09523/Qwen3.5-4B-Q4_K_M.gguf",
        "00fe7986ff5f6b463e62455821146049db6f9313603938a70800d1fb69ef11a4",
        2_740_937_888L, 3800, 6400,
        promise = "Lists about 4 in 10 of the decisions a person would note. Every point links to the moment it was said.",
    );

    companion object {
        /** Free memory in MB a summarizer needs on top of its model's own need. */
        const val HEADROOM_MB = 4000L

        /**
         * No tier id is null, so a null id returns null.
         */
        fun byId(id: String?): ModelTier? = entries.firstOrNull { it.id == id }

        /** The largest tier whose need on the chosen path plus headroom fits [availableMb], else null. */
        fun largestFitting(availableMb: Long, gpu: Boolean): ModelTier? =
            entries.reversed().firstOrNull { tier ->
                val need = if (gpu) tier.needsGpuMb else tier.needsCpuMb
                // The list is walked from the largest tier down. For example, with 6000 MB and
                // gpu=true, BEST needs 7800 and STANDARD needs 6100, so LITE at 5400 is picked.
                // Below 5400 MB on the GPU path the result is null.
                need + HEADROOM_MB <= availableMb
            }
    }
}
