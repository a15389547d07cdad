package app.ui

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** The speech models on this computer, one folder per model id under [modelsDir]. */
class ModelStore(private val modelsDir: File) {
    /** Whether every file of [model] is present in its folder. */
    fun isInstalled(model: ModelInfo): Boolean =
        model.files.all { File(File(modelsDir, model.id), it).isFile }

    /** Download progress of [model], 0 to 1; 1 once it is installed. */
    fun downloadProgress(model: ModelInfo): Flow<Float> = flowOf(if (isInstalled(model)) 1f else 0f)

    /** Fetches [model]'s files into its folder; throws on failure. */
    fun download(model: ModelInfo): Unit = throw NotImplementedError("[speech] download of ${model.id}")
}
