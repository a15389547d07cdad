/*
 * Supplies the desktop side of Platform: settings-page and link-opening commands chosen from the
 * operating system's name, AWT file dialogs and clipboard, locale-aware time formatting, and audio
 * playback. The settings pages and the link opener both branch on the same lowercased name, so
 * each system family gets a matching set of commands. The blocking file dialog in ask serves both
 * pickFile and save. save wraps a caller's write function, so saveFile and saveDocument share one
 * dialog, one stream and one IOException check. ask and launch are open, so a subclass can replace
 * the dialog or the process step.
 */
package com.lannotro.murmur

import app.ui.AudioSource
import app.ui.PickedFile
import app.ui.RecordingPermission
import app.ui.RecordingSession
import com.lannotro.murmur.meeting.MeetingExporter
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import javax.sound.sampled.spi.MixerProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.lannotro.murmur.meeting.formatDuration as formatMeetingDuration

/**
 * The desktop's host services, over AWT and java.time. The meeting audio plays through [mixer]'s
 * first mixer, or the system's default one without it.
 */
open class DesktopPlatform(mixer: MixerProvider? = null) : Platform {

    /**
     * Read once at construction. Main also passes this text as the update checker's platform key,
     * so its exact value matters there too.
     */
    override val platformName: String = System.getProperty("os.name")

    override fun setListener(listener: AudioSource) {}

    /**
     * Lowercased so that names such as "Mac OS X" and "Windows 11" match the startsWith checks.
     * Any other name, for example "Linux", falls to the else branch.
     */
    private val os = platformName.lowercase()

    /** Each capture source's settings page on this system: where it is, and the command that opens it. */
    private val settingsPages: Map<AudioSource, Pair<String, List<String>>> = when {
        // Each entry pairs the page's path, shown to the user, with the argument list that launch
        // runs to open it.
        os.startsWith("mac") -> mapOf(
            AudioSource.MICROPHONE to ("System Settings › Privacy & Security › Microphone" to
                listOf("open", "x-apple.systempreferences:com.apple.preference.security?Privacy_Microphone")),
            AudioSource.SYSTEM_AUDIO to ("System Settings › Privacy & Security › Screen & System Audio Recording" to
                listOf("open", "x-apple.systempreferences:com.apple.preference.security?Privacy_ScreenCapture")),
        )
        // explorer.exe given an ms-settings: address opens that Settings page.
        os.startsWith("windows") -> mapOf(
            AudioSource.MICROPHONE to ("Settings › Privacy & security › Microphone" to listOf("explorer.exe", "ms-settings:privacy-microphone")),
            AudioSource.SYSTEM_AUDIO to ("Settings › System › Sound" to listOf("explorer.exe", "ms-settings:sound")),
        )
        else -> mapOf(
            AudioSource.MICROPHONE to ("Volume Control › Input Devices" to listOf("pavucontrol", "--tab=4")),
            AudioSource.SYSTEM_AUDIO to ("Volume Control › Recording" to listOf("pavucontrol", "--tab=2")),
        )
    }

    /** The microphone and the system audio, each with the settings page that grants it. */
    override val permissions: List<RecordingPermission> = settingsPages.map { (source, page) ->
        if (source == AudioSource.MICROPHONE) RecordingPermission(source, "Microphone", "Records your side of the call.", page.first)
        else RecordingPermission(source, "System audio", "Records the other side: everything your computer plays.", page.first)
    }

    /**
     * A source that has no entry in the map does nothing. The command is started and not waited
     * for.
     */
    override fun onRequestPermission(permission: RecordingPermission) {
        settingsPages[permission.source]?.let { launch(it.second) }
    }

    /**
     * Delegates to the meeting module's formatter, imported under another name so it does not
     * clash with this override.
     */
    override fun formatDuration(ms: Long): String = formatMeetingDuration(ms)

    /** Date and time in the user's locale and zone. */
    override fun formatTimestamp(ms: Long): String =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

    /**
     * The dialog blocks its thread, so it runs on the IO dispatcher. A cancelled dialog gives
     * null, and so no PickedFile.
     */
    override suspend fun pickFile(): PickedFile? =
        withContext(Dispatchers.IO) { ask(null, save = false) }?.let { PickedFile(it.path, it.name) }

    /** The Documents folder where there is one, else the home folder. */
    override val defaultFolder: String? =
        File(System.getProperty("user.home"), "Documents").takeIf { it.isDirectory }?.path ?: System.getProperty("user.home")

    /**
     * The text is written with toByteArray, which encodes it as UTF-8.
     */
    override suspend fun saveFile(fileName: String, content: String): Boolean = save(fileName) { it.write(content.toByteArray()) }

    /**
     * Every export format is offered, since DocumentWriter writes PDF and any other format as
     * Word.
     */
    override val exportFormats: Set<MeetingExporter.ExportFormat> = MeetingExporter.ExportFormat.entries.toSet()

    /** Asks where to save the PDF or Word [document] and writes it there. */
    override suspend fun saveDocument(
        name: String,
        format: MeetingExporter.ExportFormat,
        document: MeetingExporter.Document,
    ): Boolean = save(name) { DocumentWriter.write(format, document, it) }

    /** Asks where to save [name] and writes it there with [write]; false when cancelled or not written. */
    private suspend fun save(name: String, write: (OutputStream) -> Unit): Boolean = withContext(Dispatchers.IO) {
        // A cancelled dialog returns false before any file is created.
        val file = ask(name, save = true) ?: return@withContext false
        try {
            // use closes the stream even when write throws. Only IOException turns into false;
            // other exceptions propagate.
            file.outputStream().use(write)
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Asks in the desktop's file dialog for a file to open, or where to save [name]; null when
     * cancelled. It holds the calling thread until the dialog closes, so it is called off the window's.
     */
    protected open fun ask(name: String?, save: Boolean): File? {
        // With a null Frame the dialog has no owner window. The title and the mode both follow
        // save.
        val dialog = FileDialog(null as Frame?, if (save) "Save" else "Import audio file", if (save) FileDialog.SAVE else FileDialog.LOAD)
        dialog.directory = defaultFolder
        // pickFile passes null here, which leaves the file name field empty.
        dialog.file = name
        // Showing a FileDialog blocks until the user closes it, which is why callers run this on
        // the IO dispatcher.
        dialog.isVisible = true
        // file is null when the dialog was cancelled; otherwise it is joined to the folder the
        // user ended in.
        return dialog.file?.let { File(dialog.directory, it) }
    }

    /** Opens [url] in the browser, through the system's opener. */
    override fun openLink(url: String) = launch(
        when {
            os.startsWith("mac") -> listOf("open", url)
            // rundll32 hands the url to the system's default handler for its scheme.
            os.startsWith("windows") -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            else -> listOf("xdg-open", url)
        },
    )

    /** Runs [command] without waiting for it. */
    protected open fun launch(command: List<String>) {
        try {
            // inheritIO sends the child's output to this program's console. start returns at once,
            // without waiting for the child.
            ProcessBuilder(command).inheritIO().start()
        } catch (e: IOException) {
            // A command that cannot start, such as a program that is not installed, is only
            // reported on standard error.
            System.err.println("Cannot run ${command.first()}: ${e.message}")
        }
    }

    override fun copyToClipboard(text: String) {
        // With a null owner, nothing is told when another program later replaces the clipboard
        // contents.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }

    /**
     * Takes the first entry of the provider's mixer list; first() throws if the provider lists
     * none.
     */
    override val player: RecordingSession = AudioPlayer(mixer?.let { it.getMixer(it.mixerInfo.first()) })

    /** The jar's version, or the `murmur.version` the start command passes when run from classes. */
    override val buildVersion: String? =
        DesktopPlatform::class.java.`package`?.implementationVersion ?: System.getProperty("murmur.version")
}
