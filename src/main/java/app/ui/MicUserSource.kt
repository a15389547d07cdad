package app.ui

import kotlinx.coroutines.flow.Flow

/** Who is using the microphone. */
interface MicUserSource {
    /** Emits the current list of mic-using processes. */
    val micUsers: Flow<List<MicUser>>
}
