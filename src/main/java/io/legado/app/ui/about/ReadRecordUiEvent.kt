/*
 * Defines a closed set of event values, each carrying the data its action needs, so a handler
 * matching them with when can be checked for exhaustiveness.
 */
package io.legado.app.ui.about

sealed interface ReadRecordUiEvent {
    data class SearchChanged(val text: String) : ReadRecordUiEvent
    data class SearchSubmitted(val text: String) : ReadRecordUiEvent
    data class ChangeSortMode(val mode: Int) : ReadRecordUiEvent
    data class StepMonth(val delta: Int) : ReadRecordUiEvent
    data class DeleteDay(val dayKey: Int) : ReadRecordUiEvent
    data class DeleteByName(val name: String) : ReadRecordUiEvent
    /**
     * Events with no payload are single data objects, so every use shares one instance.
     */
    data object ClearAll : ReadRecordUiEvent
    data object ToggleEnableRecord : ReadRecordUiEvent
    data class SetSearchFocused(val focused: Boolean) : ReadRecordUiEvent
    data object ClearSearchFocus : ReadRecordUiEvent
    data class SelectHeatmapDay(val dayKey: Int) : ReadRecordUiEvent
}
