/*
 * Writes each edited string into the snapshot map under its fixed key, replacing any earlier
 * value.
 */
package app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Callback for utterance text editing */
class MapPutCallback(private val map: SnapshotStateMap<Int, String>, private val key: Int) : (String) -> Unit {
    override fun invoke(p1: String) {
        map[key] = p1
    }
}
