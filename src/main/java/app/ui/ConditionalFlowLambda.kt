/*
 * Chooses the list of mic users to send to a collector. When enabled, it relays the source's
 * stream. Otherwise it sends one empty list and ends.
 */
package app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class ConditionalFlowLambda(
    private val micUserSource: MicUserSource,
) {
    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun collectFlow(
        collector: FlowCollector<List<MicUser>>,
        enabled: Boolean,
    ) {
        val flow: Flow<List<MicUser>> =
            if (enabled) {
                micUserSource
                    .micUsers
                    .catch { emit(emptyList()) }
            } else {
                flowOf(emptyList())
            }
        collector.emitAll(flow)
    }
}
