/*
 * Holds the app's Settings in a StateFlow backed by a JSON file, reading the file on load and
 * rewriting it on each update. Both suspend methods take one Mutex and then switch to
 * ioDispatcher, so on one instance a load and an update never overlap. Until loadSettings runs,
 * observers of settings see default Settings.
 */
package com.lannotro.murmur.settings

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.json.Json

class SettingsRepository(
    private val settingsFile: Path,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val fileSystem: FileSystem = SystemFileSystem,
) {
    private val mutableSettings = MutableStateFlow(Settings())
    private val mutex = Mutex()

    val settings: StateFlow<Settings> = mutableSettings.asStateFlow()

    suspend fun loadSettings(): Settings = mutex.withLock {
        withContext(ioDispatcher) {
            // A missing or unreadable file falls back to the default settings.
            val loaded = if (fileSystem.exists(settingsFile)) {
                // Any exception while reading or decoding becomes null here, and the bad file is
                // left on disk until the next update replaces it.
                runCatching {
                    fileSystem.source(settingsFile).buffered().use { source ->
                        json.decodeFromString(Settings.serializer(), source.readString())
                    }
                }.getOrNull()
            } else {
                null
            }

            val effectiveSettings = loaded ?: Settings()
            mutableSettings.value = effectiveSettings
            effectiveSettings
        }
    }

    suspend fun updateSettings(transform: (Settings) -> Settings): Settings = mutex.withLock {
        withContext(ioDispatcher) {
            val current = mutableSettings.value
            // transform runs while the lock is held, so it must not call back into this
            // repository, because Mutex is not reentrant and the call would wait forever.
            val updated = transform(current)

            // parent is null for a bare file name, and then no directory is created.
            settingsFile.parent?.let { parent ->
                fileSystem.createDirectories(parent)
            }

            // Write to a temporary file first, then move it over the real one.
            val tempFile = Path("${settingsFile}.tmp")
            fileSystem.sink(tempFile).buffered().use { sink ->
                sink.writeString(json.encodeToString(Settings.serializer(), updated))
            }
            // If the write or the move throws, the exception propagates and the in-memory value
            // keeps its old state.
            fileSystem.atomicMove(tempFile, settingsFile)

            mutableSettings.value = updated
            updated
        }
    }

    private companion object {
        /**
         * Unknown keys are skipped, coerceInputValues maps an unknown enum name or a null to the
         * property's default where one exists, and encodeDefaults writes every field.
         */
        val json: Json = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
            encodeDefaults = true
            coerceInputValues = true
        }
    }
}
