/*
 * Keeps voice profiles in memory, publishes them through a StateFlow, and saves them as a JSON
 * list in one file. load fills the state from disk, enroll and remove change it and rewrite the
 * file, and matchSpeakers pairs voice prints with profiles. A mutex makes load and every update
 * run one at a time. Call load before enroll or remove, because updates start from the in-memory
 * list and would otherwise overwrite the file with only the new change.
 */
package com.lannotro.murmur.settings

import com.lannotro.murmur.meeting.VoicePrint
import com.lannotro.murmur.meeting.cosineSimilarity
import kotlin.math.sqrt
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** In-memory voice profile cache backed by an atomically written JSON file. */
class VoiceProfileStore(
  private val file: Path,
  private val clock: () -> Long,
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val fileSystem: FileSystem = SystemFileSystem,
) {
  private val profilesState = MutableStateFlow<List<VoiceProfile>>(emptyList())
  val profiles: StateFlow<List<VoiceProfile>> = profilesState.asStateFlow()

  private val mutex = Mutex()

  /**
   * A missing file, or one that fails to read or decode, gives an empty list, and that list
   * replaces the published state.
   */
  suspend fun load(): List<VoiceProfile> = mutex.withLock {
    withContext(ioDispatcher) {
      val loaded = if (fileSystem.exists(file)) {
        runCatching {
          json.decodeFromString<List<VoiceProfile>>(
            fileSystem.source(file).buffered().use { source -> source.readString() }
          )
        }.getOrNull()
      } else {
        null
      } ?: emptyList()
      profilesState.value = loaded
      loaded
    }
  }

  /**
   * Assigns matches greedily, one to one: all pairs scoring at least 0.65 are taken highest first,
   * and each voice and each profile is used once at most. Example: if voice 1 scores 0.9 with A
   * and voice 2 scores 0.85 with A, then voice 1 gets A and voice 2 is left out.
   */
  fun matchSpeakers(prints: List<VoicePrint>): Map<Int, String> =
    prints.flatMap { print ->
      profilesState.value.map { profile ->
        Triple(print.voice, profile.name, cosineSimilarity(print.embedding, profile.embedding))
      }
    }.filter { (_, _, score) -> score >= 0.65f }
      .sortedByDescending { (_, _, score) -> score }
      .let { matches ->
        val mapping = linkedMapOf<Int, String>()
        val claimedProfiles = hashSetOf<String>()
        matches.forEach { (voice, profileName, _) ->
          if (!mapping.containsKey(voice) && profileName !in claimedProfiles) {
            mapping[voice] = profileName
            claimedProfiles += profileName
          }
        }
        mapping
      }

  suspend fun enroll(name: String, embedding: List<Float>) {
    // Blank names and empty embeddings are ignored without any error.
    if (embedding.isEmpty() || name.isBlank()) return
    updateProfiles { profiles -> mergeProfile(embedding, name.trim(), profiles) }
  }

  suspend fun remove(name: String) {
    // Matches the name exactly, while enroll compares names ignoring case.
    updateProfiles { profiles -> profiles.filterNot { it.name == name } }
  }

  private suspend fun updateProfiles(transform: (List<VoiceProfile>) -> List<VoiceProfile>) {
    mutex.withLock {
      withContext(ioDispatcher) {
        val next = transform(profilesState.value)
          .sortedBy { it.name.lowercase() }
        // The file is written to a temporary path and then moved over the target, so it is
        // replaced whole. The state changes only after the move, so a failed write leaves the list
        // as it was.
        file.parent?.let { parent -> fileSystem.createDirectories(parent) }
        val temp = Path("$file.tmp")
        fileSystem.sink(temp).buffered().use { sink -> sink.writeString(json.encodeToString(next)) }
        fileSystem.atomicMove(temp, file)
        profilesState.value = next
      }
    }
  }

  private fun normalize(embedding: List<Float>): List<Float> {
    val length = sqrt(embedding.sumOf { (it * it).toDouble() }).toFloat()
    // A zero vector is returned unchanged, which avoids dividing by zero.
    return if (length == 0f) embedding else embedding.map { it / length }
  }

  private fun mergeProfile(
    embedding: List<Float>,
    name: String,
    profiles: List<VoiceProfile>,
  ): List<VoiceProfile> {
    val existing = profiles.firstOrNull { it.name.equals(name, ignoreCase = true) }
    val merged = if (existing != null && existing.embedding.size == embedding.size) {
      // Gives a weighted running average. With 3 meetings the result is (old*3+new)/4. With 20
      // meetings the weight is capped, giving (old*9+new)/10, so each new sample keeps at least a
      // tenth of the weight.
      val previousWeight = existing.meetings.coerceAtMost(MAX_PROFILE_MEETINGS)
      val mergedEmbedding = existing.embedding.indices.map { index ->
        (existing.embedding[index] * previousWeight + normalize(embedding)[index]) / (previousWeight + 1)
      }
      existing.copy(
        embedding = normalize(mergedEmbedding),
        meetings = existing.meetings + 1,
        updatedAt = clock(),
      )
    } else {
      VoiceProfile(name.trim(), normalize(embedding), meetings = 1, updatedAt = clock())
    }
    // Every profile whose name differs only in case is replaced by the merged one.
    return profiles.filterNot { it.name.equals(name, ignoreCase = true) } + merged
  }

  companion object {
    private const val MAX_PROFILE_MEETINGS = 9
    /**
     * Unknown keys in the file are skipped, so they don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
  }
}
