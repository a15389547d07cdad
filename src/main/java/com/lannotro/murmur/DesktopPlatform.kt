package com.lannotro.murmur

import app.ui.AudioSource
import app.ui.PickedFile
import app.ui.RecordingPermission
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import com.lannotro.murmur.meeting.formatDuration as formatMeetingDuration

/** The desktop's host services, over AWT and java.time. */
class DesktopPlatform : Platform {

    override val platformName: String = System.getProperty("os.name")

    override fun setListener(listener: AudioSource) {}

    override val voices: List<RecordingPermission> = emptyList()

    override fun formatDuration(ms: Long): String = formatMeetingDuration(ms)

    /** Date and time in the user's locale and zone. */
    override fun formatTimestamp(ms: Long): String =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

    override suspend fun pickFile(): PickedFile? = TODO("[platform] the file dialog")

    override suspend fun saveFile(fileName: String, content: String): Boolean = TODO("[platform] save $fileName")

    override fun openLink(url: String) {
        Desktop.getDesktop().browse(URI(url))
    }

    override fun copyToClipboard(text: String) {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }

    override val buildVersion: String? = DesktopPlatform::class.java.`package`?.implementationVersion
}
