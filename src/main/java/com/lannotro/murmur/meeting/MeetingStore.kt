package com.lannotro.murmur.meeting

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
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

/**
 * On-disk persistence for meetings: one folder per meeting under [root], holding a
 * `meeting.json` manifest and, for recordings and copied imports, the meeting's audio.
 */
class MeetingStore(
    /** Parent of all meeting folders; `<this>/<meeting-folder>/meeting.json`. */
    private val root: Path,
    /** Source of the current time in milliseconds; also the basis of new folder names. */
    private val now: () -> Long,
    /** Supplies the title of a meeting created without one, from its creation time. */
    private val defaultTitle: (Long) -> String,
    /** File I/O runs here. */
    private val io: CoroutineDispatcher = Dispatchers.Default,
    private val fs: FileSystem = SystemFileSystem,
) {
    // thread-safety: mutated only while [mutex] is held.
    private val _meetings = MutableStateFlow<List<Meeting>>(emptyList())
    val meetings: StateFlow<List<Meeting>> = _meetings.asStateFlow()

    // thread-safety: serializes index mutations, folder creation/removal, and manifest writes.
    private val mutex = Mutex()

    /** Looks up a meeting by id in the in-memory listing backing [meetings]. */
    fun findMeeting(id: String): Meeting? =
        _meetings.value.firstOrNull { it.id == id }

    /**
     * Scans [root] for meeting manifests, publishes them sorted and returns them. Folders
     * without a manifest and manifests that cannot be read are skipped.
     */
    suspend fun loadMeetings(): List<Meeting> = mutex.withLock {
        withContext(io) {
            fs.createDirectories(root)
            val loaded = fs.list(root).mapNotNull { folder ->
                val manifest = Path(folder, "meeting.json")
                if (!fs.exists(manifest)) return@mapNotNull null
                // Both read and decode errors are swallowed here, so one corrupt manifest does not
                // stop the rest from loading.
                runCatching {
                    json.decodeFromString(
                        Meeting.serializer(),
                        fs.source(manifest).buffered().use { it.readString() },
                    )
                }.getOrNull()
            }
            // This replaces the whole listing, so entries without a readable manifest on disk drop
            // out of [meetings].
            publishMeetings(loaded)
        }
    }

    /** Allocates a new recording meeting and returns it in RECORDING status. */
    suspend fun createRecording(): Meeting =
        createMeeting(Meeting.Origin.RECORDING, null, null)

    /**
     * Imports an audio file. [copy] true duplicates the file into the meeting's folder as
     * `audio.<ext>`; false references the user's original in place. If the copy fails, the
     * new meeting folder is removed and the error is rethrown.
     */
    suspend fun importMeeting(path: String, title: String, copy: Boolean): Meeting {
        if (!copy) {
            return createMeeting(Meeting.Origin.IMPORT, title, path)
        }
        // The lock covers only reserving the folder, so a long copy does not block other store
        // operations. Until the manifest is saved, the folder has no `meeting.json`, so
        // [loadMeetings] skips it and the meeting is not listed.
        val (meetingId, createdAt) = mutex.withLock {
            withContext(io) { reserveMeetingFolder() }
        }
        val meetingDirectory = Path(root, meetingId)
        // Only the last dot counts and the result is lowercased, so "Talk.Final.MP3" gives "mp3";
        // a name without a dot yields "" and the copy is named plain `audio`.
        val extension = Path(path).name.substringAfterLast('.', "").lowercase()
        val target = Path(meetingDirectory, if (extension.isEmpty()) "audio" else "audio.$extension")
        try {
            withContext(io) { copyToPartialThenMove(source = Path(path), target = target) }
        } catch (throwable: Throwable) {
            // NonCancellable lets the cleanup finish even when the copy failed because the caller
            // was cancelled; rethrowing keeps that cancellation visible.
            withContext(NonCancellable + io) { deleteTree(meetingDirectory) }
            throw throwable
        }
        return mutex.withLock {
            withContext(io) {
                saveMeeting(Meeting(
                    id = meetingId,
                    title = title,
                    createdAt = createdAt,
                    origin = Meeting.Origin.IMPORT,
                    audioPath = target.toString(),
                    status = Meeting.Status.PENDING,
                    audioCopied = true,
                ))
            }
        }
    }

    /** A null [title] falls back to [defaultTitle]; a null [audioPath] to `audio.wav` in the new folder. */
    private suspend fun createMeeting(origin: Meeting.Origin, title: String?, audioPath: String?): Meeting =
        mutex.withLock {
            withContext(io) {
                val (id, createdAt) = reserveMeetingFolder()
                saveMeeting(Meeting(
                    id = id,
                    title = title ?: defaultTitle(createdAt),
                    createdAt = createdAt,
                    origin = origin,
                    audioPath = audioPath ?: Path(root, id, "audio.wav").toString(),
                    status = if (origin == Meeting.Origin.RECORDING) Meeting.Status.RECORDING else Meeting.Status.PENDING,
                ))
            }
        }

    /** Picks a free folder name for the current time and creates that folder. Must be called while [mutex] is held. */
    private fun reserveMeetingFolder(): Pair<String, Long> {
        fs.createDirectories(root)
        val createdAt = now()
        val id = uniqueFolderName(createdAt)
        // The folder is created under the lock, so a concurrent reservation sees it in
        // [uniqueFolderName] and picks another name.
        fs.createDirectories(Path(root, id))
        return id to createdAt
    }

    /** Must be called while [mutex] is held. */
    private fun saveMeeting(meeting: Meeting): Meeting {
        writeMeeting(meeting)
        publishMeetings(_meetings.value + meeting)
        return meeting
    }

    /** Must be called while [mutex] is held. Newest first, ties broken by id. */
    private fun publishMeetings(meetings: List<Meeting>): List<Meeting> {
        // Equal createdAt values only arise from suffixed folders; ids compare as strings, so
        // `5000-1` is listed before `5000`.
        val sorted = meetings.sortedWith(
            compareByDescending<Meeting> { it.createdAt }.thenByDescending { it.id },
        )
        _meetings.value = sorted
        return sorted
    }

    /** `<now>`, falling back to `<now>-1`, `<now>-2`, … if the folder already exists. */
    private fun uniqueFolderName(now: Long): String {
        val base = now.toString()
        var candidate = base
        var suffix = 1
        // Two meetings in the same millisecond get distinct folders: with `5000` taken, the next
        // is `5000-1`, then `5000-2`.
        while (fs.exists(Path(root, candidate))) {
            candidate = "$base-$suffix"
            suffix++
        }
        return candidate
    }

    /** Writes the manifest atomically: a temp file beside it, then a rename over it. */
    private fun writeMeeting(meeting: Meeting) {
        val folder = Path(root, meeting.id)
        fs.createDirectories(folder)
        val temporary = Path(folder, "meeting.json.tmp")
        fs.sink(temporary).buffered().use { sink ->
            sink.writeString(json.encodeToString(Meeting.serializer(), meeting))
        }
        fs.atomicMove(temporary, Path(folder, "meeting.json"))
    }

    /** Copies into a `.part` file beside [target], then renames it into place. */
    private fun copyToPartialThenMove(source: Path, target: Path) {
        // target always lies inside a meeting folder, so its parent is non-null. The `.part` name
        // still starts with `audio.`, so [deleteAudioFiles] also removes a leftover partial copy.
        val partial = Path(target.parent!!, "${target.name}.part")
        fs.source(source).buffered().use { input ->
            fs.sink(partial).use { output -> input.transferTo(output) }
        }
        // The rename means [target] never holds a half-copied file.
        fs.atomicMove(partial, target)
    }

    /** Deletes [path], recursing into it first if it is a directory. */
    private fun deleteTree(path: Path) {
        // A missing path has no metadata and goes straight to the delete, which tolerates absence.
        if (fs.metadataOrNull(path)?.isDirectory == true) {
            fs.list(path).forEach { deleteTree(it) }
        }
        fs.delete(path, mustExist = false)
    }

    /**
     * Applies [transform] to the listed meeting, then persists and publishes the result.
     * Returns null if no meeting has [id].
     */
    suspend fun updateMeeting(
        id: String,
        transform: (Meeting) -> Meeting,
    ): Meeting? = mutex.withLock {
        withContext(io) {
            // Only meetings in the in-memory listing can be updated; before [loadMeetings] runs,
            // this returns null.
            val current = findMeeting(id) ?: return@withContext null
            val updated = transform(current)
            // The manifest is written to the folder named by the id, so a changed id would write
            // into another meeting's folder.
            require(updated.id == id) { "a meeting's id cannot change" }
            writeMeeting(updated)
            publishMeetings(_meetings.value.map { if (it.id == id) updated else it })
            updated
        }
    }

    /** A blank [title] keeps the current one. */
    suspend fun renameMeeting(id: String, title: String): Meeting? =
        updateMeeting(id) { meeting ->
            meeting.copy(title = title.trim().ifEmpty { meeting.title })
        }

    /** Replaces [oldTitle] with [newTitle] only when this meeting still has [oldTitle]; a blank [newTitle] keeps it. */
    suspend fun replaceTitle(
        id: String,
        oldTitle: String,
        newTitle: String,
    ): Meeting? = updateMeeting(id) { meeting ->
        if (meeting.title != oldTitle) meeting else meeting.copy(
            title = newTitle.trim().ifEmpty { meeting.title },
        )
    }

    /** Deletes every `audio.*` file in the meeting's folder except the one the meeting points at. */
    suspend fun deleteAudioFiles(id: String) {
        mutex.withLock {
            withContext(io) {
                val meeting = findMeeting(id) ?: return@withContext
                val folder = Path(root, id)
                if (!fs.exists(folder)) return@withContext
                fs.list(folder)
                    .filter { it.name.startsWith("audio.") && it.name != Path(meeting.audioPath).name }
                    .forEach { fs.delete(it, mustExist = false) }
            }
        }
    }

    /**
     * Deletes the meeting's folder tree and drops the meeting from [meetings]. Reports whether
     * a listed meeting was actually deleted.
     */
    suspend fun deleteMeeting(id: String): Boolean {
        return mutex.withLock {
            withContext(io) {
                // The folder is deleted even when the meeting is not listed; the result only
                // reports whether a listed meeting went away.
                val removed = findMeeting(id) != null
                val folder = Path(root, id)
                if (fs.exists(folder)) {
                    deleteTree(folder)
                }
                publishMeetings(_meetings.value.filterNot { it.id == id })
                removed
            }
        }
    }

    /**
     * Repoints the meeting's audio at [newPath] and writes the manifest. If the path changed and
     * the old audio file lay directly inside the meeting's own folder, that file is deleted.
     */
    suspend fun moveAudio(id: String, newPath: String): Meeting? = mutex.withLock {
        withContext(io) {
            val old = findMeeting(id) ?: return@withContext null
            val updated = old.copy(audioPath = newPath)
            writeMeeting(updated)  // atomic temp+rename before the old audio is deleted
            publishMeetings(_meetings.value.map { if (it.id == id) updated else it })
            val oldAudio = Path(old.audioPath)
            if (old.audioPath != newPath) {
                // Only audio directly inside this meeting's folder is deleted; an import
                // referenced in place elsewhere is never touched.
                if (oldAudio.parent?.toString() == Path(root, id).toString()) {
                    fs.delete(oldAudio, mustExist = false)
                }
            }
            updated
        }
    }

    companion object {
        private val json = Json {
            prettyPrint = true
            // Manifests carrying fields that Meeting lacks still decode, rather than being skipped
            // by [loadMeetings].
            ignoreUnknownKeys = true
            // Every field is written, including ones still at their default value.
            encodeDefaults = true
        }
    }
}
