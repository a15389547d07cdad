package com.lannotro.murmur.settings

import com.lannotro.murmur.updates.KnownUpdate
import kotlinx.serialization.Serializable

/**
 * User preferences. Every field has a default, so each one is optional when decoding.
 */
@Serializable
data class Settings(
    val modelId: String? = null,
    val language: String? = null,
    val livePreview: Boolean = true,
    val liveWords: Boolean = false,
    val recordingIntroSeen: Boolean = false,
    val trialStartedAt: Long? = null,
    val lastSeenAt: Long? = null,
    val separateSpeakers: Boolean = true,
    val rememberVoices: Boolean = true,
    val allowAssistants: Boolean = false,
    val suggestRecording: Boolean = true,
    val calendarTitles: Boolean = false,
    val hideFillers: Boolean = true,
    val summaryModel: String? = null,
    /** Update checks, on by default. */
    val checkForUpdates: Boolean = true,
    val lastUpdateCheckAt: Long? = null,
    val knownUpdate: KnownUpdate? = null,
    val dismissedUpdate: String? = null,
    val theme: ThemeChoice = ThemeChoice.SYSTEM,
)
