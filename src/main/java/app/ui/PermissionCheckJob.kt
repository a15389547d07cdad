package app.ui

import kotlinx.coroutines.flow.update

/** Finds out whether access is already granted and records in the state when it is not. */
internal suspend fun checkCalendarPermission(viewModel: MeetingViewModel, source: CalendarSource) {
  val status = source.checkStatus()
  // Any status other than GRANTED marks calendar access as denied.
  viewModel.uiState.update { it.copy(calendarDenied = status != PermissionState.GRANTED) }
}
