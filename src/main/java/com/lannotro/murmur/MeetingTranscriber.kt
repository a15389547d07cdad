package com.lannotro.murmur

import app.ui.AudioImporter
import app.ui.CaptionStream
import app.ui.Diarizer
import app.ui.ModelCatalog
import app.ui.ModelInfo
import app.ui.ModelOption
import app.ui.ModelStore
import app.ui.RawUtterance
import app.ui.RecordingMasker
import app.ui.SpeakerStream
import app.ui.SpeechEngine
import app.ui.TranscribeOutput
import app.ui.TranscriptStore
import app.ui.Transcriber
import app.ui.TranscriptionEngine
import app.ui.TranscriptionSession
import com.lannotro.murmur.meeting.MeetingTranscript
import com.lannotro.murmur.meeting.RecordedSources
import com.lannotro.murmur.meeting.Speaker
import com.lannotro.murmur.meeting.SpeakerClusterer
import com.lannotro.murmur.meeting.SpeechSegment
import com.lannotro.murmur.meeting.TranscriptMerger
import com.lannotro.murmur.meeting.Utterance
import com.lannotro.murmur.meeting.VoicePrint
import com.lannotro.murmur.settings.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Glue between the on-device transcription engine ([Transcriber]) and speaker separation
 * ([Diarizer]) on one side, and the meeting data model on the other.
 *
 * ## Live preview
 *
 * While recording it can show what is being said before the meeting ends. Two ways of
 * doing it:
 *
 *   - **Word by word.** The English caption model, used when live preview is on, "show
 *     words as they are said" is ticked and the English model is installed.
 *   - **A line at a time.** The model chosen in Settings (Best previews with Accurate when
 *     that is installed), run through [SpeakerStream].
 *
 * Preview only runs with a model that is already installed.
 *
 * Both run on the [SpeechEngine] `speech` (null: none on this computer), with the models
 * downloaded from the `catalogue` location (null: none set).
 */
class MeetingTranscriber(
    modelsDir: File,
    private val settingsFlow: StateFlow<Settings>,
    speech: SpeechEngine? = null,
    catalogue: String? = null,
    private val modelUsable: () -> Boolean,
) : TranscriptionEngine {

    private val models = ModelStore(modelsDir, catalogue)
    private val engine: Transcriber = Transcriber(models, speech)
    private val diarizer = Diarizer(models, speech)

    override val modelChoices: List<ModelOption> = listOf(
        ModelOption(
            id = ModelCatalog.fast().id,
            label = "Fast",
            approxMb = downloadCost(ModelCatalog.fast(), withSpeakerModels = true),
            note = "Quickest, about 10\u00d7 faster than real time. Fine for clear English.",
            detectsLanguage = ModelCatalog.fast().detectsLanguage,
        ),
        ModelOption(
            id = ModelCatalog.accurate().id,
            label = "Accurate",
            approxMb = downloadCost(ModelCatalog.accurate(), withSpeakerModels = true),
            note = "Recommended. Far fewer mistakes, about 4\u00d7 faster than real time.",
            detectsLanguage = ModelCatalog.accurate().detectsLanguage,
        ),
        ModelOption(
            id = ModelCatalog.best().id,
            label = "Best",
            approxMb = downloadCost(ModelCatalog.best(), withSpeakerModels = true),
            note = "Most accurate, especially for less common languages. About half the speed of Accurate.",
            detectsLanguage = ModelCatalog.best().detectsLanguage,
        ),
    )

    override val defaultModelId: String = ModelCatalog.accurate().id

    override val livePreviewModel: ModelOption = ModelOption(
        id = ModelCatalog.english().id,
        label = "English captions",
        approxMb = downloadCost(ModelCatalog.english(), withSpeakerModels = false),
        note = "Word by word as people speak. English only.",
        detectsLanguage = ModelCatalog.english().detectsLanguage,
    )

    override val speakerModelOption: ModelOption = ModelOption(
        id = ModelCatalog.speakerModel().id,
        label = "Speaker separation",
        approxMb = downloadCost(ModelCatalog.speakerModel(), withSpeakerModels = false),
        note = "Tells the people in a meeting apart, so each line says who said it.",
        detectsLanguage = ModelCatalog.speakerModel().detectsLanguage,
    )

    private fun downloadCost(model: ModelInfo, withSpeakerModels: Boolean): Int {
        // Only the main choices include the embedding model in their size, since separation needs
        // it with them.
        val totalBytes = model.sizeBytes + if (withSpeakerModels) ModelCatalog.embedding().sizeBytes else 0L
        // Integer division rounds down to whole MiB, so 1.5 MiB shows as 1.
        return (totalBytes / BYTES_PER_MB).toInt()
    }

    /** Resolves a model id to catalogue metadata, falling back to the default if unknown. */
    private fun modelFor(modelId: String?): ModelInfo {
        val id = modelId ?: defaultModelId
        // The English caption and speaker models are searched too, so their ids resolve for
        // install checks and downloads. An unknown id resolves to the default model.
        return (ModelCatalog.all() + ModelCatalog.english() + ModelCatalog.speakerModel())
            .firstOrNull { it.id == id } ?: ModelCatalog.byId(defaultModelId)
    }

    /** What the person has chosen, read fresh from the settings each time. */
    private fun selection(): Pair<ModelInfo, String?> {
        // Model and language come from the same settings snapshot.
        val settings = settingsFlow.value
        return modelFor(settings.modelId) to settings.language
    }

    override fun isModelInstalled(modelId: String): Boolean = models.isInstalled(modelFor(modelId))

    override fun downloadProgress(modelId: String): Flow<Float> = models.downloadProgress(modelFor(modelId))

    override suspend fun downloadModels(modelId: String) = withContext(Dispatchers.IO) {
        models.download(modelFor(modelId))
    }

    /** Whether separation is both switched on and possible. */
    private fun shouldSeparateSpeakers(): Boolean =
        settingsFlow.value.separateSpeakers && diarizer.isReady()

    override suspend fun openLivePreview(): TranscriptionSession? = withContext(Dispatchers.IO) {
        val (model, language) = selection()
        // Settings are read again here, so live preview and word-by-word can reflect a newer value
        // than the model pair above.
        if (!settingsFlow.value.livePreview) return@withContext null
        // Only preview with a model we have.
        if (!models.isInstalled(model)) return@withContext null

        // Word by word needs the English model and wants to have been asked for; otherwise
        // preview with whatever the person chose.
        if (settingsFlow.value.liveWords && models.isInstalled(ModelCatalog.english())) {
            return@withContext buildCaptionSession()
        }
        val previewModel = if (model == ModelCatalog.best() && models.isInstalled(ModelCatalog.accurate())) {
            // Best previews with Accurate when that is installed. The real transcribe
            // afterwards still uses what was chosen.
            ModelCatalog.accurate()
        } else {
            model
        }

        // Live preview runs no diarization: each line is labelled by the source it came from.
        val store = TranscriptStore()
        val listener = object : SpeakerStream.Listener {
            override fun onUtterance(speaker: Int, raw: RawUtterance) {
                store.addUtterance(
                    Utterance(
                        startMs = raw.startMs,
                        endMs = raw.endMs,
                        text = raw.text,
                        speaker = speakerForSource(speaker),
                    ),
                )
            }

            override fun onSpeechState(speaker: Int, speaking: Boolean) {
                store.setSpeaking(speakerForSource(speaker), speaking)
            }
        }
        val speakerStream = SpeakerStream(
            engine = engine,
            model = previewModel,
            numSpeakers = 2,
            listener = listener,
            language = language,
        )
        speakerStream.start()

        object : TranscriptionSession {
            override val utterances = store.utterances
            override val pending = store.pending

            override fun processFrame(mic: FloatArray, system: FloatArray) {
                // The microphone frame is passed through the store together with the system frame
                // before it is fed. The system frame is fed unchanged.
                speakerStream.feed(0, store.processFrame(mic, system))
                speakerStream.feed(1, system)
            }

            override fun close() = speakerStream.close()
        }
    }

    /** The "word by word" preview: English captions for both sources. */
    private fun buildCaptionSession(): TranscriptionSession {
        val store = TranscriptStore()
        val listener = object : CaptionStream.Listener {
            override fun onText(speaker: Int, text: String, atMs: Long) {
                store.setPendingText(speakerForSource(speaker), text, atMs)
            }

            override fun onUtterance(speaker: Int, raw: RawUtterance) {
                // The finished line takes the place of that side's running text.
                store.setPendingText(speakerForSource(speaker), "", raw.endMs)
                store.addUtterance(
                    Utterance(
                        startMs = raw.startMs,
                        endMs = raw.endMs,
                        text = raw.text,
                        speaker = speakerForSource(speaker),
                    ),
                )
            }
        }
        val captions = CaptionStream(engine, ModelCatalog.english(), numSpeakers = 2, listener = listener)
        captions.start()

        return object : TranscriptionSession {
            override val utterances = store.utterances
            override val pending = store.pending

            override fun processFrame(mic: FloatArray, system: FloatArray) {
                captions.feed(0, store.processFrame(mic, system))
                captions.feed(1, system)
            }

            override fun close() = captions.close()
        }
    }

    override suspend fun transcribe(path: String, onProgress: (Float) -> Unit): MeetingTranscript {
        // Checked before settings are read or files touched. Failure throws IllegalStateException.
        if (!modelUsable()) error("The speech model could not be loaded.")
        val (model, language) = selection()
        val source = File(path)

        if (!shouldSeparateSpeakers()) {
            // Without separation there is a single pass, and its progress is reported unchanged.
            return MeetingTranscript.fromDto(engine.transcribe(source, model, onProgress, language = language))
        }

        // Diarization runs first; its speaker change points guide where transcription may split.
        val turns = diarize(source, null, onProgress = { onProgress(it * TRANSCRIBE_START) })
        val transcribed = engine.transcribe(
            source = source,
            model = model,
            onProgress = { onProgress(TRANSCRIBE_START + it * TRANSCRIBE_SHARE) },
            language = language,
            speakerBoundaries = SpeakerClusterer.speakerChangePoints(turns.segments),
        )
        val transcript = MeetingTranscript.fromDto(transcribed)
        // An empty transcript is returned before clustering.
        if (transcript.isEmpty) return transcript

        val clustered = SpeakerClusterer.cluster(transcript.utterances, turns.segments)
        // Fewer than two speakers found: the transcript stays unlabelled.
        if (clustered.talkMs.size < 2) return transcript

        return transcript.copy(
            utterances = clustered.utterances,
            voices = buildVoicePrints(clustered, turns, side = null),
        )
    }

    override suspend fun transcribeMeeting(
        path: String,
        sources: RecordedSources,
        onProgress: (Float) -> Unit,
    ): MeetingTranscript {
        if (!modelUsable()) error("The speech model could not be loaded.")
        // Channel 0 is the microphone, channel 1 the system audio.
        val streams = buildList {
            if (sources.mic) add(0)
            if (sources.system) add(1)
        }
        val (model, language) = selection()
        // Separation adds 0.6 of a step to the progress total.
        val separating = shouldSeparateSpeakers()
        // Separation adds 0.3 for diarizing the system audio and 0.3 for labelling. With both
        // sources recorded that gives 2.6: diarization covers 0 to 0.3/2.6, the microphone 0.3/2.6
        // to 1.3/2.6, the system 1.3/2.6 to 2.3/2.6, and labelling ends at 2.6/2.6.
        // With neither source recorded the total is kept at 1, so no progress is divided by 0.
        val totalSteps = (streams.size + if (separating) 0.6f else 0f).coerceAtLeast(1f)
        var micOutput: TranscribeOutput? = null
        var systemOutput: TranscribeOutput? = null
        val rawFile = File(path)
        var audioFile = rawFile
        var micFile: File? = null
        // The expanded copy and the mask are made inside the try, so a failure deletes them too.
        try {
            // Anything not already a WAV is expanded once and reused for every pass.
            if (!rawFile.extension.equals("wav", ignoreCase = true)) {
                audioFile = expandToWav(rawFile)
            }
            // With both sources recorded, the microphone track is masked into its own file
            // before it is transcribed.
            if (sources.mic && sources.system) {
                // The masked file is named after the recording but sits beside the audio actually
                // read, so an expanded copy and its mask share a folder.
                micFile = File(audioFile.parentFile, rawFile.nameWithoutExtension + ".mic-clean.wav")
                RecordingMasker.maskRecording(audioFile, micFile)
            }
            // The system audio is diarized once; its segments guide splitting and labelling.
            val othersTurns = if (separating && sources.system) {
                diarize(audioFile, 1) { onProgress(it * 0.3f / totalSteps) }
            } else {
                null
            }

            // Stream progress starts after the diarization share, but only when that diarization
            // actually ran.
            val workDone = if (othersTurns != null) 0.3f else 0f
            streams.forEachIndexed { index, channel ->
                val stepProgress: (Float) -> Unit = { step ->
                    onProgress((workDone + index + step) / totalSteps)
                }
                // With a masked file, the microphone is transcribed from that file as a whole
                // rather than from channel 0 of the recording.
                val output = if (channel == 0 && micFile != null) {
                    engine.transcribe(micFile, model, stepProgress, language = language)
                } else {
                    // Only the system stream is split at speaker changes.
                    val turns = if (channel == 1) {
                        // Without system diarization, the system stream is transcribed with no
                        // split points.
                        othersTurns?.segments?.let { SpeakerClusterer.speakerChangePoints(it) } ?: emptyList()
                    } else {
                        emptyList()
                    }
                    engine.transcribe(
                        source = audioFile,
                        model = model,
                        onProgress = stepProgress,
                        channel = channel,
                        language = language,
                        speakerBoundaries = turns,
                    )
                }
                // Outputs are kept by channel, not by loop index, so the merge receives microphone
                // and system in fixed places. A source that wasn't recorded stays null.
                if (channel == 0) {
                    micOutput = output
                } else {
                    systemOutput = output
                }
            }
            val merged = TranscriptMerger.merge(micOutput, systemOutput)

            val result = if (!separating) {
                merged
            } else {
                labelSpeakers(merged, audioFile, sources, othersTurns) {
                    // Labelling is reported after every stream's share, scaled into its 0.3 slot.
                    onProgress((workDone + streams.size + it * 0.3f) / totalSteps)
                }
            }
            onProgress(1f)
            return result
        } finally {
            // The masked microphone file only lives for this call.
            micFile?.delete()
            // The expanded copy is only deleted when it differs from the recording, so a WAV that
            // was passed in is never deleted.
            if (audioFile != rawFile) audioFile.delete()
        }
    }

    /** Expands [source] into a WAV file beside it. */
    private suspend fun expandToWav(source: File): File = withContext(Dispatchers.IO) {
        File(source.parentFile, source.nameWithoutExtension + ".expanded.wav")
            .also { AudioImporter.convert(source, it) }
    }

    /** Separates speakers in [source], limited to one channel when [onlyChannel] is set. */
    private suspend fun diarize(
        source: File,
        onlyChannel: Int?,
        onProgress: (Float) -> Unit,
    ): DiarizationResult = withContext(Dispatchers.Default) {
        // Segments are copied into the meeting model's type, and the embeddings stay keyed by
        // cluster id.
        val done = diarizer.diarize(source, onlyChannel, onProgress)
        DiarizationResult(
            segments = done.segments.map { SpeechSegment(it.start, it.end, it.speaker) },
            embeddings = done.embeddings,
        )
    }

    /**
     * What diarization returns, trimmed to the segments and the embeddings, which stay
     * keyed by cluster id.
     */
    private class DiarizationResult(
        val segments: List<SpeechSegment>,
        val embeddings: Map<Int, FloatArray>,
    )

    /**
     * Works out who said what for a merged transcript. When others' lines were recorded
     * from the system audio, those lines are clustered against its diarization; a
     * microphone-only transcript is clustered against the microphone channel's diarization.
     */
    private suspend fun labelSpeakers(
        merged: MeetingTranscript,
        source: File,
        sources: RecordedSources,
        othersTurns: DiarizationResult?,
        onProgress: (Float) -> Unit,
    ): MeetingTranscript {
        val othersUtterances = merged.utterances.any { it.speaker == Speaker.OTHERS }
        if (othersUtterances && sources.system) {
            // The system diarization from before is reused when there is one. Otherwise channel 1
            // is diarized now, within the labelling share of progress.
            val diarized = othersTurns ?: diarize(source, 1, onProgress)
            val clustered = SpeakerClusterer.cluster(
                utterances = merged.utterances,
                segments = diarized.segments,
                eligible = { it.speaker == Speaker.OTHERS },
            )
            return merged.copy(
                utterances = clustered.utterances,
                voices = buildVoicePrints(clustered, diarized, side = Speaker.OTHERS),
            )
        }

        /**
         * Only lines from the microphone, with the microphone recorded, are clustered against
         * channel 0's diarization.
         */
        if (!othersUtterances && sources.mic && merged.utterances.isNotEmpty()) {
            val diarized = diarize(source, 0, onProgress)
            val clustered = SpeakerClusterer.clusterUtterances(merged.utterances, diarized.segments)
            return merged.copy(
                utterances = clustered.utterances,
                voices = buildVoicePrints(clustered, diarized, side = Speaker.YOU),
            )
        }
        /**
         * Any other case, such as an empty transcript or others' lines without system audio, keeps
         * the merged transcript unlabelled.
         */
        return merged
    }

    private fun buildVoicePrints(
        clustered: SpeakerClusterer.ClusterResult,
        diarized: DiarizationResult,
        side: Speaker?,
    ): List<VoicePrint> = clustered.clusterOfVoice.map { (voice, cluster) ->
        VoicePrint(
            voice = voice,
            side = side,
            talkMs = clustered.talkMs[voice] ?: 0L,
            embedding = diarized.embeddings[cluster]?.toList().orEmpty(),
        )
    }.sortedBy { it.voice }

    /** The live stream's source index to a speaker. Live preview tags by source only. */
    private fun speakerForSource(source: Int): Speaker =
        if (source == 0) Speaker.YOU else Speaker.OTHERS

    private companion object {
        /** Share of [transcribe]'s progress given to transcription; diarization takes the rest first. */
        private const val TRANSCRIBE_SHARE = 0.85f
        private const val TRANSCRIBE_START = 1f - TRANSCRIBE_SHARE

        /**
         * 2^20 bytes, so sizes are in MiB.
         */
        private const val BYTES_PER_MB = 1_048_576L
    }
}
