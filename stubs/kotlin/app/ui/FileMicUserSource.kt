/*
 * Each id is trimmed, blank lines are skipped, the id fills both MicUser fields, and an unchanged
 * list is not emitted again.
 */
package app.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Stands in for the system's list of apps using the microphone: reads the app ids, one a line,
 * from [file] every second. A missing file means no app uses the microphone.
 */
class FileMicUserSource(private val file: File) : MicUserSource {
    override val micUsers: Flow<List<MicUser>> = flow {
        while (true) {
            val ids = if (file.isFile) file.readLines().map { it.trim() }.filter { it.isNotEmpty() } else emptyList()
            emit(ids.map { MicUser(it, it) })
            delay(1_000)
        }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)
}
