package app.ui

import com.lannotro.murmur.meeting.Speaker

/**
 * An action item with an optional due date, speaker and assignee.
 */
data class ActionItem(
    val text: String,
    val dueAtMs: Long?,
    val sourceStartMs: Long,
    val matchedDate: String?,
    val speaker: Speaker?,
    val assignee: Assignee?,
    val voice: Int?,
    val ownerVoice: Int?,
) {
    companion object {
        @JvmField
        var createdCount = 0
    }
}
