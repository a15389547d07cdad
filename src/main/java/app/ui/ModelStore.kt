/*
 * Keeps speech models on disk, one folder per id, and fetches the missing ones. download() reads
 * the catalogue text and picks the listed files of the model that are not yet installed, together
 * with the embedding model's files for a main choice. It streams each file through ModelDownloader
 * and keeps one progress flow per model id up to date. The progress flows are created on first
 * request and shared by every caller that asks about the same id.
 */
package app.ui

import com.lannotro.murmur.summary.ModelDownloader
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * The speech models on this computer, one folder per model id under [modelsDir]. They are
 * downloaded from the [catalogue]: a text file listing each model file as `<id>/<file> <bytes>
 * <sha256>`, the files beside it (null: no download location is set).
 */
class ModelStore(private val modelsDir: File, private val catalogue: String? = null) {
    /**
     * Keyed by model id, so every caller asking about one model watches the same flow, including
     * while a download of it is running.
     */
    private val progress = ConcurrentHashMap<String, MutableStateFlow<Float>>()

    /** Whether every file of [model] is present in its folder. */
    fun isInstalled(model: ModelInfo): Boolean =
        model.files.all { File(folderOf(model), it).isFile }

    /** The folder [model]'s files are kept in. */
    fun folderOf(model: ModelInfo): File = File(modelsDir, model.id)

    /** Download progress of [model], 0 to 1; 1 once it is installed. */
    fun downloadProgress(model: ModelInfo): Flow<Float> = progressOf(model)

    /**
     * The starting value is read from disk only on the first request. After that the flow changes
     * only through download().
     */
    private fun progressOf(model: ModelInfo) =
        progress.getOrPut(model.id) { MutableStateFlow(if (isInstalled(model)) 1f else 0f) }

    /**
     * Fetches [model]'s files into its folder, and with a main choice the embedding model that
     * speaker separation needs with it; throws on failure.
     */
    suspend fun download(model: ModelInfo) {
        val location = catalogue ?: throw IOException("No download location is set for speech models.")
        // Each line is split on whitespace, and lines without exactly three fields, blanks
        // included, are dropped. A later line with the same path replaces an earlier one, and a
        // size that is not a number throws NumberFormatException.
        val listed = withContext(Dispatchers.IO) { URI(location).toURL().readText() }.lines()
            .map { it.trim().split(Regex("\\s+")) }.filter { it.size == 3 }
            .associate { (path, bytes, sha256) -> path to (bytes.toLong() to sha256) }
        // For accurate with nothing installed, this gives accurate/model.bin and then
        // embedding/model.bin. Installed models add nothing, so when everything is present no file
        // is fetched and progress is simply set to 1.
        val paths = (listOf(model) + listOfNotNull(ModelCatalog.embedding().takeIf { model in ModelCatalog.all() }))
            .filterNot(::isInstalled)
            .flatMap { wanted -> wanted.files.map { "${wanted.id}/$it" } }
        val entries = paths.map { listed[it] ?: throw IOException("$it is not in the model catalogue.") }
        // The floor of 1 keeps the division below from dividing by zero when nothing is left to
        // fetch or the listed sizes are zero.
        val total = entries.sumOf { it.first }.coerceAtLeast(1L)
        var done = 0L
        paths.zip(entries).forEach { (path, entry) ->
            val (bytes, sha256) = entry
            val file = File(modelsDir, path)
            // Each path is resolved against the catalogue's own URL, so the files are fetched from
            // beside it. The expected size and hash come from that path's catalogue entry.
            ModelDownloader(file.parentFile).downloadFile(file.name, URI(location).resolve(path).toString(), bytes, sha256)
                .collect { progressOf(model).value = (done + it * bytes) / total }
            done += bytes
        }
        progressOf(model).value = 1f
    }
}
