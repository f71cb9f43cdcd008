/*
 * Reading record: reading time per book and per day from the read records, with search, sort, a
 * month heat map (a tap picks a day), deleting by day or book, clearing, and switching recording.
 */
package io.legado.app.ui.about

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.ReadRecord
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.ScreenModel
import io.legado.app.utils.toDurationTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * One row per name and author pair. time is the sum of the pair's readTime values, and lastRead is
 * the largest endTime among its records.
 */
data class BookReadTime(val name: String, val author: String, val time: Long, val lastRead: Long)

/**
 * The filter fields are search, sortMode, month and selectedDay. refresh derives books, totalTime
 * and heatmap from them. For sortMode, 1 sorts by time, 2 by name, and any other value by last
 * read.
 */
data class ReadRecordUiState(
    val books: List<BookReadTime> = emptyList(),
    val totalTime: Long = 0,
    val search: String = "",
    val sortMode: Int = 0,
    val month: YearMonth = YearMonth.now(),
    /** Reading time (ms) per day of [month], by day key yyyyMMdd. */
    val heatmap: Map<Int, Long> = emptyMap(),
    val selectedDay: Int? = null,
    val enableRecord: Boolean = true,
    val searchFocused: Boolean = false,
)

/**
 * Packs a date as the decimal yyyyMMdd. Month 3, day 7 adds 3*100+7 = 307 to year*10000.
 */
fun dayKey(date: LocalDate) = date.year * 10000 + date.monthValue * 100 + date.dayOfMonth

/**
 * Uses the device's default zone, so the day a record falls on depends on the current time zone.
 */
private fun dayOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

/**
 * Reverses dayKey: key/10000 is the year, key/100%100 the month and key%100 the day. LocalDate.of
 * throws for a key that is not a real date.
 */
private fun dateOf(key: Int): LocalDate = LocalDate.of(key / 10000, key / 100 % 100, key % 100)

/**
 * Midnight of this date in the default zone, as epoch milliseconds.
 */
private fun LocalDate.startMillis() = atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * Keeps the DAO's latest record list and rebuilds the UI state from it. The SupervisorJob keeps
 * one failed launch from cancelling the others, and onCleared cancels them all.
 */
class ReadRecordScreenModel : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dao = AppDbProviders.get().readRecordDao
    private val prefs = PreferenceProviders.get()
    // Starts empty, so the state shows no books until the DAO flow first emits. It is written by
    // the collector and read by refresh.
    private var records = emptyList<ReadRecord>()
    // enableRecord is seeded from the "enableReadRecord" preference, default true.
    // ToggleEnableRecord writes it back.
    private val _state = MutableStateFlow(ReadRecordUiState(enableRecord = prefs.getBoolean("enableReadRecord", true)))
    val state: StateFlow<ReadRecordUiState> = _state

    init {
        // Every DB emission replaces records and refreshes. This is how the deletes from dispatch
        // reach the screen.
        scope.launch { dao.flowAll().collect { records = it; refresh() } }
    }

    // Recomputes every derived field from records and the current filter fields inside one atomic
    // update.
    private fun refresh() = _state.update { s ->
        val inDay = s.selectedDay?.let { d -> records.filter { dayKey(dayOf(it.startTime)) == d } } ?: records
        // A blank search matches everything. Otherwise it is a case-insensitive substring match on
        // name or author. Grouping is by the name and author pair, so one name with two authors
        // gives two rows.
        val books = inDay.filter { s.search.isBlank() || it.bookName.contains(s.search, true) || it.bookAuthor.contains(s.search, true) }
            .groupBy { it.bookName to it.bookAuthor }
            .map { (k, list) -> BookReadTime(k.first, k.second, list.sumOf { it.readTime }, list.maxOf { it.endTime }) }
        // For example, sortMode 1 lists the longest total reading time first.
        val sorted = when (s.sortMode) {
            1 -> books.sortedByDescending { it.time }
            2 -> books.sortedBy { it.name }
            else -> books.sortedByDescending { it.lastRead }
        }
        // The heat map ignores search and selectedDay and only filters by month. Days without
        // records are left out of the map, and Heatmap reads a missing day as 0.
        val heatmap = records.groupBy { dayOf(it.startTime) }.filterKeys { YearMonth.from(it) == s.month }
            .map { (d, list) -> dayKey(d) to list.sumOf { it.readTime } }.toMap()
        // totalTime sums the visible rows, so it follows the search and the selected day.
        s.copy(books = sorted, totalTime = sorted.sumOf { it.time }, heatmap = heatmap)
    }

    // Each event changes only filter or flag fields. The refresh at the end rebuilds the derived
    // fields.
    fun dispatch(event: ReadRecordUiEvent) {
        when (event) {
            is ReadRecordUiEvent.SearchChanged -> _state.update { it.copy(search = event.text) }
            is ReadRecordUiEvent.SearchSubmitted -> _state.update { it.copy(search = event.text, searchFocused = false) }
            is ReadRecordUiEvent.ChangeSortMode -> _state.update { it.copy(sortMode = event.mode) }
            is ReadRecordUiEvent.StepMonth -> _state.update { it.copy(month = it.month.plusMonths(event.delta.toLong())) }
            is ReadRecordUiEvent.SelectHeatmapDay -> _state.update { it.copy(selectedDay = event.dayKey.takeIf { d -> d != it.selectedDay }) }
            is ReadRecordUiEvent.SetSearchFocused -> _state.update { it.copy(searchFocused = event.focused) }
            ReadRecordUiEvent.ClearSearchFocus -> _state.update { it.copy(searchFocused = false) }
            ReadRecordUiEvent.ToggleEnableRecord -> {
                // Reads the current flag, saves the flipped value to the preferences, then puts
                // the same value into the state.
                val on = !_state.value.enableRecord
                prefs.putBoolean("enableReadRecord", on)
                _state.update { it.copy(enableRecord = on) }
            }
            is ReadRecordUiEvent.DeleteDay -> scope.launch {
                // Passes midnight of the chosen day and midnight of the next day as the range
                // bounds.
                val day = dateOf(event.dayKey)
                dao.deleteRange(day.startMillis(), day.plusDays(1).startMillis())
            }
            is ReadRecordUiEvent.DeleteByName -> scope.launch { dao.deleteByName(event.name) }
            ReadRecordUiEvent.ClearAll -> scope.launch { dao.clear() }
        }
        // This runs at once, before any launched delete has finished. Delete results come in later
        // through the flow collector.
        refresh()
    }

    override fun onCleared() = scope.cancel()
}

/**
 * Stateless: it draws the given state and reports every user action as an event.
 */
@Composable
fun ReadRecordScreen(state: ReadRecordUiState, onEvent: (ReadRecordUiEvent) -> Unit) {
    val c = AppTheme.colors
    LazyColumn {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton({ onEvent(ReadRecordUiEvent.StepMonth(-1)) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous month", tint = c.primaryText) }
                Text(state.month.toString(), color = c.primaryText)
                IconButton({ onEvent(ReadRecordUiEvent.StepMonth(1)) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next month", tint = c.primaryText) }
                // weight(1f) pushes the selected-day label and its delete button to the end of the
                // row.
                Text("Total ${state.totalTime.toDurationTime()}", Modifier.weight(1f), c.secondaryText)
                state.selectedDay?.let { d ->
                    Text(dateOf(d).toString(), color = c.accent)
                    IconButton({ onEvent(ReadRecordUiEvent.DeleteDay(d)) }) { Icon(Icons.Filled.Delete, "Delete the day's records", tint = c.secondaryText) }
                }
            }
            Heatmap(state, onEvent)
        }
        // The key joins name and author with a NUL, so each name and author pair has its own key.
        items(state.books, key = { it.name + "\u0000" + it.author }) { b ->
            Row(Modifier.fillMaxWidth().padding(horizontal = AppTheme.DesignTokens.spacingLg), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).padding(vertical = AppTheme.DesignTokens.spacingDefault)) {
                    Text(b.name, color = c.primaryText, fontSize = 16.sp)
                    Text("${b.author}  ·  ${b.time.toDurationTime()}", color = c.secondaryText, fontSize = 13.sp)
                }
                IconButton({ onEvent(ReadRecordUiEvent.DeleteByName(b.name)) }) { Icon(Icons.Filled.Delete, "Delete", tint = c.secondaryText) }
            }
        }
        if (state.books.isEmpty()) item { Text("No reading records", Modifier.padding(AppTheme.DesignTokens.spacingLg), c.secondaryText) }
    }
}

/** The month's days in weeks from Monday; deeper colour for more reading time. */
@Composable
private fun Heatmap(state: ReadRecordUiState, onEvent: (ReadRecordUiEvent) -> Unit) {
    val c = AppTheme.colors
    val first = state.month.atDay(1)
    // The largest day time, at least 1, so the division below never divides by zero. An empty map
    // also gives 1.
    val max = state.heatmap.values.maxOrNull()?.coerceAtLeast(1) ?: 1
    // dayOfWeek.value is 1 for Monday through 7 for Sunday, so a month that starts on a Wednesday
    // gets two leading null cells.
    val cells = List(first.dayOfWeek.value - 1) { null } + (1..state.month.lengthOfMonth()).map { first.withDayOfMonth(it) }
    Column(Modifier.widthIn(max = 420.dp).padding(horizontal = AppTheme.DesignTokens.spacingLg)) {
        // The last chunk can hold fewer than seven cells. getOrNull turns the missing ones into
        // empty boxes so the columns stay aligned.
        cells.chunked(7).forEach { week ->
            Row {
                (0 until 7).forEach { i ->
                    val day = week.getOrNull(i)
                    Box(Modifier.weight(1f).aspectRatio(1f).padding(2.dp)) {
                        if (day != null) {
                            val key = dayKey(day)
                            // level runs from 0 to 1, and alpha is 0.08 + 0.85*level. A day with
                            // no reading gets 0.08, the top day 0.93, and half of the top day
                            // 0.505.
                            val level = (state.heatmap[key] ?: 0).toFloat() / max
                            Box(
                                Modifier.matchParentSize().background(c.accent.copy(alpha = 0.08f + 0.85f * level), AppTheme.DesignTokens.shapeSm)
                                    .then(if (state.selectedDay == key) Modifier.border(2.dp, c.primaryText, AppTheme.DesignTokens.shapeSm) else Modifier)
                                    .clickable { onEvent(ReadRecordUiEvent.SelectHeatmapDay(key)) },
                                contentAlignment = Alignment.Center,
                            ) { Text(day.dayOfMonth.toString(), color = c.primaryText, fontSize = 11.sp) }
                        }
                    }
                }
            }
        }
    }
}
