/*
 * A Flow of the suggestRecording flag: each collect runs the settings source through
 * SettingsFlagCollector.
 */
package app.ui

import com.lannotro.murmur.settings.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsFlagFlow(
    private val source: Flow<Settings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SettingsFlagCollector(collector))
    }
}
