package app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Hands pending edits to the callback on dispose */
class MapSaveDisposable(
    private val map: SnapshotStateMap<Int, String>,
    private val callback: (Map<Int, String>) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // No edits means no callback, and toMap passes a copy, not the live map.
        if (map.isNotEmpty()) callback(map.toMap())
    }
}
