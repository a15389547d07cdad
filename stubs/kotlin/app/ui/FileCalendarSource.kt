package app.ui

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Stands in for the system calendar: reads events from [file], one a line, as
 * `<start> <end> <title>` with local times like `2026-05-04T10:00`. Access is granted while the
 * file exists.
 */
class FileCalendarSource(private val file: File) : CalendarSource {
    override val sourceName = "Calendar file"

    override suspend fun checkStatus() = if (file.isFile) PermissionState.GRANTED else PermissionState.DENIED

    override suspend fun refresh() = checkStatus()

    override suspend fun listEvents(startMs: Long, endMs: Long): List<CalendarEvent> =
        if (!file.isFile) emptyList() else file.readLines().mapNotNull { line ->
            val parts = line.trim().split(' ', limit = 3)
            if (parts.size < 3) return@mapNotNull null
            CalendarEvent(parts[2], parts[0].toMillis(), parts[1].toMillis(), allDay = false, online = false)
        }.filter { it.endMs > startMs && it.startMs < endMs }

    override fun close() {}

    private fun String.toMillis() = LocalDateTime.parse(this).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
