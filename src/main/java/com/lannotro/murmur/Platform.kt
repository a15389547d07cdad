package com.lannotro.murmur

import app.ui.AccountPort
import app.ui.AudioSource
import app.ui.PickedFile
import app.ui.RecordingPermission
import app.ui.RecordingSession
import app.ui.ShareForSharing
import app.ui.TokenSyncPort
import com.lannotro.murmur.meeting.MeetingExporter

/**
 * Host-specific services for the shared UI. Members with a default are optional per platform.
 */
interface Platform {

    /** Name of this platform. */
    val platformName: String

    /** Sets the source that receives captured audio. */
    fun setListener(listener: AudioSource)

    /** Available capture inputs. */
    val permissions: List<RecordingPermission>

    /** Formats a duration given in milliseconds. */
    fun formatDuration(ms: Long): String

    /** Formats an epoch-millis timestamp. */
    fun formatTimestamp(ms: Long): String

    /** Lets the user pick a file. */
    suspend fun pickFile(): PickedFile?

    /** Default folder for files, or null where there is none. */
    val defaultFolder: String? get() = null

    /** Saves [content] as [fileName]; true on success. */
    suspend fun saveFile(fileName: String, content: String): Boolean

    /** Opens [url] outside the app. */
    fun openLink(url: String)

    /** Puts [text] on the clipboard. */
    fun copyToClipboard(text: String)

    /** Token sync state, or null where it is not present. */
    val tokenSync: TokenSyncPort? get() = null

    /** Account login, or null where it is not present. */
    val account: AccountPort? get() = null

    /** Formats this install can export as. Empty by default. */
    val exportFormats: Set<MeetingExporter.ExportFormat> get() = emptySet()

    /** Default: a no-op. */
    fun refresh() {}

    /** Share/save path, or null where it is not available. */
    val shareSink: ShareForSharing? get() = null

    /**
     * Saves [document] in [format] as [name]; true on success, false if refused. Default false =
     * not wired on this platform.
     */
    suspend fun saveDocument(
        name: String,
        format: MeetingExporter.ExportFormat,
        document: MeetingExporter.Document,
    ): Boolean = false

    /** Default true. */
    fun isAvailable(): Boolean = true

    /** The build version, or null where unknown. */
    val buildVersion: String? get() = null

    /** Plays meeting audio, or null where there is no player. */
    val player: RecordingSession? get() = null

    /** Opens the system settings page that grants [permission]. Default: a no-op. */
    fun onRequestPermission(permission: RecordingPermission) {}
}
