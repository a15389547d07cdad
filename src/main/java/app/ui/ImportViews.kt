/*
 * Connects the window's ways of bringing in audio to the view model. ImportButton uses
 * rememberImport, whose stable callback launches the picking and queuing in a composition-bound
 * coroutine. FileDrop wraps the window in a drop target that tracks whether files are over it and
 * passes dropped files to importFiles with copying on. It exposes the drag state to its content
 * through dropOverlayLocal.
 */
package app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.platform.testTag
import com.lannotro.murmur.Platform
import java.io.File
import java.net.URI
import kotlinx.coroutines.launch

/** The file endings imported as audio; files with other endings are named as not audio. */
internal val audioExtensions = setOf("wav", "mp3", "m4a", "aac", "flac", "ogg", "opus", "aif", "aiff", "wma", "mp4", "mov", "webm")

/** "Import audio file…" in the toolbar. */
@Composable
fun ImportButton(viewModel: MeetingViewModel, platform: Platform) {
    OutlinedButton(
        onClick = rememberImport(viewModel, platform),
        modifier = Modifier.fillMaxWidth().testTag("import"),
        content = LibraryScreenComposables.importAudioLabel,
    )
}

/** Picks a file through [platform] and queues it through [viewModel]: what the import buttons do. */
@Composable
fun rememberImport(viewModel: MeetingViewModel, platform: Platform): () -> Unit {
    // The scope is cancelled when this composable leaves the composition, which also cancels an
    // import still running in it.
    val scope = rememberCoroutineScope()
    // Keyed on its inputs, so the same callback survives recompositions and is rebuilt only when
    // one of them changes.
    return remember<() -> Unit>(viewModel, platform, scope) {
        { scope.launch { ModelLoadCoroutine(platform, viewModel).invokeWithScope(this) } }
    }
}

/**
 * The window's drop target: files dropped on [content] are copied in as meetings and transcribed
 * by [viewModel]; while files are dragged over it, [dropOverlayLocal] is true.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun FileDrop(viewModel: MeetingViewModel, content: @Composable () -> Unit) {
    // True from drag enter until exit, end or drop.
    var dragging by remember { mutableStateOf(false) }
    // Built once per view model; it writes dragging, which the Box below reads.
    val target = remember(viewModel) {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) {
                dragging = true
            }

            override fun onExited(event: DragAndDropEvent) {
                dragging = false
            }

            override fun onEnded(event: DragAndDropEvent) {
                dragging = false
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                dragging = false
                // Drops that are not a file list give an empty list; each entry is a URI string
                // turned into a File.
                val files = (event.dragData() as? DragData.FilesList)?.readFiles().orEmpty().map { File(URI(it)) }
                // Dropped files are always copied in, and the call is made even when the list is
                // empty.
                viewModel.importFiles(files.map { PickedFile(it.path, it.name) }, copyFile = true)
                // Reports the drop as accepted only when at least one file came with it.
                return files.isNotEmpty()
            }
        }
    }
    // Only drags carrying files start a drop session here; other drag data is ignored.
    Box(Modifier.fillMaxSize().dragAndDropTarget(shouldStartDragAndDrop = { it.dragData() is DragData.FilesList }, target = target)) {
        // The content, and anything inside it that reads dropOverlayLocal, sees the current
        // dragging value.
        CompositionLocalProvider(dropOverlayLocal provides dragging, content = content)
    }
}
