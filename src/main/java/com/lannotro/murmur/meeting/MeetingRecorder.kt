package com.lannotro.murmur.meeting

import app.ui.AudioSource
import app.ui.CaptureException
import app.ui.CaptureSource
import app.ui.Capturer
import app.ui.PickedFile
import app.ui.TranscriptionEngine
import app.ui.TranscriptionSession
import com.lannotro.murmur.settings.VoiceProfileStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Records, imports and transcribes meetings. Storage is left to [store] and
 * transcription to [engine].
 */
class MeetingRecorder(
    val store: MeetingStore,
    private val engine: TranscriptionEngine,
    private val liveRecorder: Capturer?,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val audioConverter: TranscriptWriter? = null,
    private val speakerNamer: VoiceProfileStore? = null,
    private val rememberVoices: () -> Boolean = { true },
) {

    // Meetings left recording or transcribing are put back to pending; recordings that are
    // too short are deleted.
    suspend fun resumeActiveMeetings() {
        for (meeting in store.meetings.value) {
            when (meeting.status) {
                Meeting.Status.RECORDING -> {
                    // Without a capturer the duration stored on the meeting is used.
                    val salvagedMs = liveRecorder?.durationOf(meeting.audioPath) ?: meeting.durationMs
                    if (salvagedMs < MIN_DURATION_MS) {
                        store.deleteMeeting(meeting.id)
                    } else {
                        // Both sources are marked recorded, so buildNotes adds no missing-source
                        // note for a salvaged recording. It can still add the silent-system note.
                        store.updateMeeting(meeting.id) {
                            it.copy(
                                status = Meeting.Status.PENDING,
                                durationMs = salvagedMs,
                                micRecorded = true,
                                systemRecorded = true,
                                captureWarnings = it.captureWarnings + "The recording was interrupted. Everything up to that point was saved.",
                            )
                        }
                    }
                }
                Meeting.Status.TRANSCRIBING -> {
                    store.updateMeeting(meeting.id) {
                        it.copy(status = Meeting.Status.PENDING)
                    }
                }
                Meeting.Status.PENDING, Meeting.Status.READY, Meeting.Status.FAILED -> {}
            }
            if (meeting.origin == Meeting.Origin.RECORDING) {
                store.deleteAudioFiles(meeting.id)
            }
        }
    }

    fun hasLiveRecorder(): Boolean = liveRecorder != null

    class ActiveRecording internal constructor(
        val meetingId: String,
        val recordingHandle: CaptureSource,
        val state: StateFlow<RecorderState>,
        private val chunks: SendChannel<*>,
    ) {
        /**
         * Closing lets the live consumer finish the buffered chunks and stop. trySend calls made
         * after this fail and are ignored.
         */
        fun closeChunks() {
            chunks.close()
        }
    }

    sealed interface TranscriptionResult {
        data class Saved(val meeting: Meeting) : TranscriptionResult

        data class Discarded(val reason: String) : TranscriptionResult
    }

    /**
     * Starts streaming recording.
     */
    suspend fun start(scope: CoroutineScope): ActiveRecording {
        val capturer = liveRecorder
            ?: throw CaptureException("recording is not available on this platform yet")
        val meeting = store.createRecording()
        // Audio capture should not wait on transcription.
        // If transcription is slower than capture, the oldest chunks are dropped.
        val chunks = Channel<AudioChunk>(
            capacity = 3_000,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        // If capture fails to start, the channel is closed and the new meeting is deleted before
        // rethrowing, so no meeting is left in RECORDING.
        val recordingHandle = try {
            capturer.start(meeting.audioPath) { mic, system ->
                chunks.trySend(AudioChunk(mic, system))
            }
        } catch (failure: Exception) {
            chunks.close()
            store.deleteMeeting(meeting.id)
            throw failure
        }

        // Only the launched consumer changes this state: first to Running or Unavailable, and no
        // further.
        val state = MutableStateFlow<RecorderState>(RecorderState.Starting)
        scope.launch(dispatcher) {
            // Cancellation is rethrown so that a cancelled scope is not reported as Unavailable.
            val session = try {
                engine.openLivePreview()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            if (session == null) {
                // Without a session the chunks are drained and discarded until the channel closes
                state.value = RecorderState.Unavailable
                // This loop ends only when closeChunks is called or the scope is cancelled. Until
                // then chunks keep being removed, so the buffer never fills.
                while (chunks.receiveCatching().isSuccess) {
                }
                return@launch
            }
            state.value = RecorderState.Running(session)
            try {
                // The loop ends once the channel is closed and drained. finally closes the session
                // on cancellation too.
                for (chunk in chunks) {
                    session.processFrame(chunk.mic, chunk.system)
                }
            } finally {
                session.close()
            }
        }
        return ActiveRecording(
            meetingId = meeting.id,
            recordingHandle = recordingHandle,
            state = state.asStateFlow(),
            chunks = chunks,
        )
    }

    /**
     * Waits for the capture to end and saves the meeting as pending. A recording shorter than
     * [MIN_DURATION_MS] is deleted and discarded.
     */
    suspend fun finish(active: ActiveRecording): TranscriptionResult {
        // The capture has to end before the channel is closed. Chunks already buffered are still
        // received after close, so the live session processes them before its loop ends.
        val captured = active.recordingHandle.awaitResult()
        active.closeChunks()
        // A failed capture is discarded the same way. Its error, when present, takes the place of
        // the too-short message.
        if (captured.durationMs < MIN_DURATION_MS) {
            store.deleteMeeting(active.meetingId)
            return TranscriptionResult.Discarded(
                captured.error?.let { "Recording failed: $it" }
                    ?: "The recording was too short to transcribe.",
            )
        }
        // A null result means the meeting was deleted during capture.
        val saved = store.updateMeeting(active.meetingId) {
            it.copy(
                status = Meeting.Status.PENDING,
                durationMs = captured.durationMs,
                micRecorded = captured.micLive,
                systemRecorded = captured.systemLive,
                // A capture that failed after a second is kept, and so is its error.
                captureWarnings = captured.warnings + listOfNotNull(captured.error),
            )
        }
            ?: return TranscriptionResult.Discarded("The meeting was deleted while it was being recorded.")
        return TranscriptionResult.Saved(saved)
    }

    /**
     * Imports [file] as a meeting; the file is decoded when transcription begins, not now.
     */
    suspend fun importFile(file: PickedFile, copyFile: Boolean = false): Meeting? =
        store.importMeeting(file.path, file.name.substringBeforeLast('.').ifEmpty {file.name}, copyFile)

    /**
     * Transcribes the meeting [id]. A failure marks the meeting as failed; a cancellation puts
     * it back to pending.
     */
    suspend fun transcribeMeeting(
        id: String,
        onProgress: (Float) -> Unit = {},
    ): Meeting? {
        // Returns null if the meeting no longer exists. Any earlier error is cleared when the
        // meeting is marked TRANSCRIBING.
        val pending = store.updateMeeting(id) {
            it.copy(status = Meeting.Status.TRANSCRIBING, error = null)
        }
            ?: return null
        val ready = try {
            val transcript = when (pending.origin) {
                // Recordings pass which sources were captured. Imports pass only the path and
                // progress callback.
                Meeting.Origin.RECORDING -> engine.transcribeMeeting(
                    path = pending.audioPath,
                    sources = RecordedSources(
                        mic = pending.micRecorded,
                        system = pending.systemRecorded,
                    ),
                    onProgress = onProgress,
                )
                Meeting.Origin.IMPORT -> engine.transcribe(pending.audioPath, onProgress)
            }
            store.updateMeeting(id) {
                it.copy(
                    status = Meeting.Status.READY,
                    durationMs = maxOf(it.durationMs, transcript.durationMs),
                    transcript = transcript,
                    notes = buildNotes(it, transcript),
                    aiSummary = null,
                    // Names given to speakers in the earlier transcript carry over by voice.
                    speakerNames = matchSpeakers(it, transcript),
                    error = null,
                )
            } ?: return null
        } catch (e: CancellationException) {
            // NonCancellable lets this write run even though the coroutine is already cancelled.
            // Without it the meeting would stay TRANSCRIBING until resumeActiveMeetings puts it
            // back to pending.
            withContext(NonCancellable) {
                store.updateMeeting(id) { it.copy(status = Meeting.Status.PENDING) }
            }
            throw e
        } catch (e: Exception) {
            // The error falls back from the message to the exception's class name, then to a fixed
            // text.
            return store.updateMeeting(id) {
                it.copy(
                    status = Meeting.Status.FAILED,
                    error = e.message ?: e::class.simpleName ?: "transcription failed",
                )
            }
        }
        // Conversion runs only after a successful transcription. If it fails, the READY meeting is
        // kept with its WAV path.
        return convertAudio(ready)
    }

    /**
     * Re-encodes a finished recording into [audioConverter]'s format.
     */
    private suspend fun convertAudio(meeting: Meeting): Meeting {
        val converter = audioConverter ?: return meeting
        // Only recordings still in WAV are converted; imported files are left untouched
        if (meeting.origin != Meeting.Origin.RECORDING || !meeting.audioPath.endsWith(".wav")) {
            return meeting
        }
        // For example, "/rec/m1.wav" with extension "mp3" gives "/rec/m1.mp3".
        val target = meeting.audioPath.substringBeforeLast('.') + "." + converter.extension
        return try {
            converter.save(meeting.audioPath, target)
            // If the move returns null, the unconverted meeting is returned.
            store.moveAudio(meeting.id, target) ?: meeting
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            meeting
        }
    }

    /**
     * Speaker names for [transcript]: carried over from the meeting's previous transcript, then
     * filled in by [speakerNamer] when enabled.
     */
    private fun matchSpeakers(meeting: Meeting, transcript: MeetingTranscript): Map<Int, String> {
        // Names carry over by voice, not by label.
        val carriedOver = meeting.transcript?.voices.orEmpty()
            .filter { it.voice in meeting.speakerNames }
        val names = LinkedHashMap<Int, String>()
        for (print in transcript.voices) {
            val previous = carriedOver
                .maxByOrNull { cosineSimilarity(it.embedding, print.embedding) }
            if (previous != null &&
                cosineSimilarity(previous.embedding, print.embedding) >= SPEAKER_MATCH_THRESHOLD
            ) {
                // getValue cannot throw here, because carriedOver only holds voices that have a
                // name.
                names[print.voice] = meeting.speakerNames.getValue(previous.voice)
            }
        }
        val namer = speakerNamer ?: return names
        // The namer is used only when it is present and remembering voices is on.
        if (!rememberVoices()) return names
        // Voices matched above are kept; the namer fills in the rest with names not yet taken
        val unmatched = transcript.voices.filterNot { it.voice in names }
        for ((voice, name) in namer.matchSpeakers(unmatched)) {
            // A name already given to a voice is not given again. Among namer results for the same
            // name, the first one wins.
            if (name !in names.values) {
                names[voice] = name
            }
        }
        return names
    }

    private class AudioChunk(val mic: FloatArray, val system: FloatArray)

    /**
     * State of live transcription during a recording. When it is unavailable the recording
     * still goes on.
     */
    sealed interface RecorderState {
        data object Starting : RecorderState

        // Running holds the streaming session
        data class Running(val live: TranscriptionSession) : RecorderState

        // Streaming transcription could not be started
        data object Unavailable : RecorderState
    }

    companion object {
        // Recordings shorter than this are discarded.
        private const val MIN_DURATION_MS = 1_000L

        // Minimum similarity for two voice prints to count as the same speaker.
        private const val SPEAKER_MATCH_THRESHOLD = 0.65f

        private const val MIC_NOTE =
            "Your microphone was not recorded, so only the other side is in this transcript."
        private const val SYSTEM_NOTE =
            "Computer audio was not recorded, so only your microphone is in this transcript."
        private const val SILENT_SYSTEM_NOTE =
            "Nothing was heard from other participants. If this was a call, " +
                "check that Murmur is allowed to record system audio in your privacy settings."

        /**
         * The sources missing from [meeting]'s recording: a source that was not captured, or
         * system audio when nobody else was heard in a recording longer than 30 seconds.
         * Imported meetings have none.
         */
        fun missingSources(
            meeting: Meeting,
            transcript: MeetingTranscript? = meeting.transcript,
        ): Set<AudioSource> {
            if (meeting.origin != Meeting.Origin.RECORDING) return emptySet()
            return buildSet {
                if (!meeting.micRecorded) add(AudioSource.MICROPHONE)
                // A longer recording in which the other side was never heard counts as
                // missing system audio.
                val heardNothingFromOthers = transcript != null &&
                        meeting.durationMs > 30_000L &&
                        transcript.utterances.none { it.speaker === Speaker.OTHERS }
                if (!meeting.systemRecorded || heardNothingFromOthers) {
                    add(AudioSource.SYSTEM_AUDIO)
                }
            }
        }

        /**
         * Caveats about missing audio in a recorded meeting's transcript, followed by the
         * capture warnings. Imported meetings get none.
         */
        internal fun buildNotes(meeting: Meeting, transcript: MeetingTranscript): List<String> = buildList {
            if (meeting.origin == Meeting.Origin.RECORDING) {
                val missingSources = missingSources(meeting, transcript)
                if (!meeting.micRecorded) add(MIC_NOTE)
                // SYSTEM_NOTE and SILENT_SYSTEM_NOTE never both appear. For example, a 45-second
                // recording with system audio captured but no OTHERS utterance gets only the
                // silent note.
                if (!meeting.systemRecorded) {
                    add(SYSTEM_NOTE)
                } else if (AudioSource.SYSTEM_AUDIO in missingSources) {
                    add(SILENT_SYSTEM_NOTE)
                }
                addAll(meeting.captureWarnings)
            }
        }
    }
}
