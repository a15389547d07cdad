/*
 * Forwards the suggestRecording flag of each Settings value downstream, one Boolean per emission.
 */
package app.ui

import com.lannotro.murmur.settings.Settings
import kotlinx.coroutines.flow.FlowCollector

class SettingsFlagCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        downstream.emit(value.suggestRecording)
    }
}
