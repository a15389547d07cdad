/*
 * Holds a snapshot of the model choices and their install, download and failure state.
 * missingModels works out which models must still be installed before a chosen model can run.
 */
package app.ui

import com.lannotro.murmur.settings.Settings

data class ModelsState(
    val options: List<ModelOption>,
    val selectedId: String,
    val installed: Set<String>,
    val downloading: Map<String, Float>,
    val failed: Map<String, String>,
    val settings: Settings,
    val captionModel: ModelOption?,
    val speakerModel: ModelOption?,
    val defaultId: String,
) {
    fun selectedOption(): ModelOption =
        options.first { it.id == selectedId }

    fun missingModels(selectedModelId: String, language: String?): List<ModelOption> {
        val main = options.firstOrNull { it.id == selectedModelId } ?: return emptyList()
        // With no language given and a main model that cannot detect one, a detecting model is
        // added: the default model if it detects, otherwise the first one that does.
        val base = if (language == null && !main.detectsLanguage) {
            options.firstOrNull { it.id == defaultId && it.detectsLanguage }
                ?: options.firstOrNull { it.detectsLanguage }
        } else {
            null
        }
        return listOfNotNull(main, base, speakerModel).distinctBy { it.id }.filter { it.id !in installed }
    }
}
