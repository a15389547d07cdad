package app.ui

import com.lannotro.murmur.Platform
import kotlinx.coroutines.CoroutineScope

internal class ModelLoadCoroutine(private val platform: Platform, private val viewModel: MeetingViewModel) {
    suspend fun invokeWithScope(scope: CoroutineScope) {
        val file = platform.pickFile()
        // pickFile may give null, and then nothing is queued.
        if (file != null) {
            viewModel.enqueue(file)
        }
    }
}
