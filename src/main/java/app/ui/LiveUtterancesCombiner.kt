package app.ui

import com.lannotro.murmur.meeting.Utterance

/**
 * Combines two transcript streams into a single [LiveUi] snapshot.
 */
internal object LiveUtterancesCombiner {
    /**
     * Always marks live as available and is called again whenever either lane emits new lists.
     */
    suspend operator fun invoke(
        utterances: List<Utterance>,
        inProgress: List<Utterance>,
    ): LiveUi = LiveUi(true, utterances, inProgress)
}
