/*
 * Plays a meeting's recording and publishes its progress as a TranscriptionState flow. playMeeting
 * loads the audio on a background coroutine: Idle, then Preparing, then Active or Failed. Later
 * plays of the same meeting and path reuse the loaded WAV. Each play cancels the previous playback
 * job and starts a new one that writes to a fresh SourceDataLine and publishes the position. The
 * public methods and publish synchronize on this player. Because publish runs only while the
 * publishing job is still active, a job that was cancelled by pause, seek or stop never overwrites
 * a newer state.
 */
package com.lannotro.murmur

import app.ui.AudioTranscoder
import app.ui.RecordingSession
import app.ui.TranscriptionState
import java.io.File
import java.io.IOException
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays a meeting's audio through javax.sound, on [mixer] or the system's default one. What
 * javax.sound cannot read (m4a, mp3) is decoded to a WAV first through [AudioTranscoder]; a file
 * that cannot be read or played ends in [TranscriptionState.Failed].
 */
class AudioPlayer(private val mixer: Mixer? = null) : RecordingSession {

    /** The loaded meeting: its id, its audio path, the WAV that plays and its length. */
    private class Loaded(val meetingId: String, val path: String, val wav: File, val durationMs: Long)

    /**
     * SupervisorJob keeps a failed playback from cancelling the scope, so later plays can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loaded: Loaded? = null
    /**
     * The job currently loading or playing. Cancelling it is how pause, seek and stop end
     * playback.
     */
    private var playback: Job? = null

    override val state = MutableStateFlow<TranscriptionState>(TranscriptionState.Idle)

    /**
     * Null unless audio is loaded, so pause, start and seekTo do nothing while idle, preparing or
     * failed.
     */
    private val active get() = state.value as? TranscriptionState.Active

    /** Loads the audio at [audioPath] of the meeting [meetingId] (once per meeting) and plays it from [startMs]. */
    @Synchronized
    override fun playMeeting(meetingId: String, audioPath: String, startMs: Long) {
        // The same meeting and path skip reloading and only restart playback at startMs.
        if (loaded?.let { it.meetingId == meetingId && it.path == audioPath } == true) return play(startMs)
        stop()
        state.value = TranscriptionState.Preparing(meetingId)
        playback = scope.launch {
            val audio = try {
                load(meetingId, audioPath)
            } catch (e: Exception) {
                // Cancellation is rethrown so a stopped load ends quietly instead of reporting
                // Failed.
                if (e is CancellationException) throw e
                return@launch publish(this) { TranscriptionState.Failed(meetingId, "This recording cannot be played: ${e.message}") }
            }
            // This takes the same lock as stop, so the isActive check and storing loaded cannot
            // interleave with a stop. A load cancelled meanwhile is discarded.
            synchronized(this@AudioPlayer) {
                if (isActive) {
                    loaded = audio
                    play(startMs)
                }
            }
        }
    }

    @Synchronized
    override fun pause() {
        val now = active ?: return
        playback?.cancel()
        // The position kept is the last one published before the cancel.
        state.value = now.copy(playing = false)
    }

    /** Plays on from the held position, or from the start once the end was reached. */
    @Synchronized
    override fun start() {
        val now = active ?: return
        // Example: with positionMs 30000 and durationMs 30000, playback restarts at 0.
        play(if (now.positionMs >= now.durationMs) 0L else now.positionMs)
    }

    @Synchronized
    override fun seekTo(ms: Long) {
        val now = active ?: return
        // While paused, a seek only moves the held position, clamped to the recording. While
        // playing, it restarts playback at ms.
        if (now.playing) play(ms) else state.value = now.copy(positionMs = ms.coerceIn(0L, now.durationMs))
    }

    /** Stops and forgets the loaded meeting. */
    @Synchronized
    override fun stop() {
        playback?.cancel()
        // Only a decoded copy is deleted, recognised by its path differing from the meeting's own
        // file.
        loaded?.let { if (it.wav.path != it.path) it.wav.delete() }
        loaded = null
        state.value = TranscriptionState.Idle
    }

    /** The WAV for [path]: the file itself when javax.sound reads it, else its decoded copy. */
    private fun load(meetingId: String, path: String): Loaded {
        val source = File(path)
        // These extensions are handed to javax.sound as they are. Any other audio needs a
        // transcoder, and an IOException is thrown when none is found.
        val wav = if (source.extension.lowercase() in setOf("wav", "aif", "aiff", "au")) source else {
            val transcoder = AudioTranscoder.find() ?: throw IOException("${source.name} cannot be decoded on this computer")
            File.createTempFile("murmur-play", ".wav").also {
                // deleteOnExit also covers a copy whose load was cancelled before stop could
                // delete it.
                it.deleteOnExit()
                transcoder.transcode(source, it, 16000, false)
            }
        }
        val format = AudioSystem.getAudioFileFormat(wav)
        // The length is frames × 1000 / frame rate: 480000 frames at 16000 per second give 30000
        // ms.
        return Loaded(meetingId, path, wav, (format.frameLength * 1000L / format.format.frameRate).toLong())
    }

    /** Plays the loaded audio from [fromMs] on a new line, publishing the position as it goes. */
    @Synchronized
    private fun play(fromMs: Long) {
        val audio = loaded ?: return
        playback?.cancel()
        val from = fromMs.coerceIn(0L, audio.durationMs)
        // Active is set at once with playing true, so the UI switches before the first buffer is
        // written.
        state.value = TranscriptionState.Active(audio.meetingId, from, audio.durationMs, playing = true)
        playback = scope.launch {
            try {
                AudioSystem.getAudioInputStream(audio.wav).use { input ->
                    val format = input.format
                    // Skips whole frames: at 1500 ms of 16 kHz, 16-bit mono audio, that is 24000
                    // frames × 2 bytes = 48000 bytes.
                    input.skipNBytes((from * format.frameRate / 1000).toLong() * format.frameSize)
                    val info = DataLine.Info(SourceDataLine::class.java, format)
                    val line = (mixer?.getLine(info) ?: AudioSystem.getLine(info)) as SourceDataLine
                    line.open(format)
                    try {
                        line.start()
                        // The buffer holds a tenth of a second of frames, so the position is
                        // published about ten times per second.
                        val buffer = ByteArray(format.frameSize * (format.frameRate / 10).toInt())
                        while (isActive) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            line.write(buffer, 0, read)
                            // The line's position counts from this line's start, so from is added
                            // back to it.
                            publish(this) { TranscriptionState.Active(audio.meetingId, from + line.microsecondPosition / 1000, audio.durationMs, true) }
                        }
                        // Draining lets the last buffers play out, but only when playback was not
                        // cancelled. The final state then marks the end: position at the duration
                        // and playing false.
                        if (isActive) line.drain()
                        publish(this) { TranscriptionState.Active(audio.meetingId, audio.durationMs, audio.durationMs, false) }
                    } finally {
                        // The line is closed on every exit: end, cancel or error.
                        line.close()
                    }
                }
            } catch (e: Exception) {
                // Cancellation ends the job without any new state. Other errors publish Failed for
                // this meeting.
                if (e is CancellationException) throw e
                publish(this) { TranscriptionState.Failed(audio.meetingId, "This recording cannot be played: ${e.message}") }
            }
        }
    }

    /** Sets the state [next] gives, unless [job] was paused, moved or stopped meanwhile. */
    @Synchronized
    private fun publish(job: CoroutineScope, next: () -> TranscriptionState) {
        if (job.isActive) state.value = next()
    }
}
