/*
 * Hands out a fixed set of ModelInfo values kept as private constants. Only the fast, accurate and
 * best entries are reachable through all() and byId(), so the english, speaker and embedding
 * models can be had only through their own accessors. Every model here is a single model.bin file,
 * and its size is a whole number of mebibytes.
 */
package app.ui

/**
 * The speech models the app knows: three batch choices, the English caption model, and the
 * speaker separation model with the voice embedding model it needs.
 */
object ModelCatalog {
    /**
     * One mebibyte, 1024 × 1024 bytes, as a Long, so every size below is in bytes: 75 * MB is
     * 78,643,200 and 1_550 * MB is 1,625,292,800.
     */
    private const val MB = 1_048_576L

    private val FAST = ModelInfo("fast", 75 * MB, detectsLanguage = false, files = listOf("model.bin"))
    private val ACCURATE = ModelInfo("accurate", 460 * MB, detectsLanguage = true, files = listOf("model.bin"))
    private val BEST = ModelInfo("best", 1_550 * MB, detectsLanguage = true, files = listOf("model.bin"))
    private val ENGLISH = ModelInfo("english", 70 * MB, detectsLanguage = false, files = listOf("model.bin"))
    private val SPEAKERS = ModelInfo("speakers", 6 * MB, detectsLanguage = false, files = listOf("model.bin"))
    private val EMBEDDING = ModelInfo("embedding", 28 * MB, detectsLanguage = false, files = listOf("model.bin"))

    fun fast(): ModelInfo = FAST

    /** The default choice. */
    fun accurate(): ModelInfo = ACCURATE

    fun best(): ModelInfo = BEST

    /** The English streaming model behind word-by-word captions. */
    fun english(): ModelInfo = ENGLISH

    /** Speaker separation: who spoke when. */
    fun speakerModel(): ModelInfo = SPEAKERS

    /** The voice embedding model that speaker separation uses. */
    fun embedding(): ModelInfo = EMBEDDING

    /** The main choices, fastest first. */
    fun all(): List<ModelInfo> = listOf(FAST, ACCURATE, BEST)

    /** The main choice with [id]; throws for an unknown id. */
    fun byId(id: String): ModelInfo = all().first { it.id == id }
}
