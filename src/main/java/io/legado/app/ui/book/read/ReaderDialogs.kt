/*
 * The reader's smaller dialogs: text encoding, image style, chapters to cache, simulated reading,
 * and the replace rules that changed the current chapter.
 */
package io.legado.app.ui.book.read

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppNumberField
import io.legado.app.ui.compose.component.AppSelectorDialog
import io.legado.app.ui.compose.theme.AppTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The selector reports an index, which is mapped back into this list. The order here is both the
 * order shown and the value passed on.
 */
private val charsets = listOf("UTF-8", "GB18030", "GBK", "Big5", "UTF-16LE", "UTF-16BE")
/**
 * Uses the same index mapping as charsets, here for the image style choice.
 */
private val imageStyles = listOf("DEFAULT", "FULL", "TEXT", "SINGLE")

@Composable
fun CharsetDialog(book: Book, onCharset: (String) -> Unit, onDismiss: () -> Unit) {
    // A null book charset is shown as auto in the title. The chosen index is turned back into its
    // name before onCharset runs.
    AppSelectorDialog(onDismiss, "Encoding (now ${book.charset ?: "auto"})", charsets, { onCharset(charsets[it]) })
}

@Composable
fun ImageStyleDialog(book: Book, onStyle: (String) -> Unit, onDismiss: () -> Unit) {
    // A book with no image style set is shown as DEFAULT.
    AppSelectorDialog(onDismiss, "Image style (now ${book.config.imageStyle ?: "DEFAULT"})", imageStyles, { onStyle(imageStyles[it]) })
}

/** Chapters [start] to [end] to cache, counted from 1. */
@Composable
fun DownloadDialog(book: Book, onRange: (Int, Int) -> Unit, onDismiss: () -> Unit) {
    // Start is prefilled with the current chapter counted from 1, so durChapterIndex 4 shows 5.
    // Because remember has no keys, both prefills are taken once per dialog.
    var start by remember { mutableStateOf((book.durChapterIndex + 1).toString()) }
    var end by remember { mutableStateOf(book.totalChapterNum.toString()) }
    AppAlertDialog(
        onDismiss, "Cache chapters",
        confirm = AlertButton("OK") { onRange(start.toIntOrNull() ?: 1, end.toIntOrNull() ?: book.totalChapterNum) },
        dismiss = AlertButton("Cancel") { onDismiss() },
    ) {
        Column {
            AppNumberField(start, { start = it }, Modifier.fillMaxWidth(), "From chapter")
            AppNumberField(end, { end = it }, Modifier.fillMaxWidth(), "To chapter")
        }
    }
}

/** Reading as if the book came out [dailyChapters] a day from today, starting at the current chapter; [onStart] applies the choice. */
@Composable
fun SimulatedReadingDialog(book: Book, onStart: () -> Unit, onDismiss: () -> Unit) {
    var daily by remember { mutableStateOf(book.config.dailyChapters.toString()) }
    AppAlertDialog(
        onDismiss, "Simulated reading",
        confirm = AlertButton("Start") {
            // A count below 1 is raised to 1, and text that isn't a number becomes 3. For example,
            // "0" gives 1 and "abc" gives 3.
            book.config.dailyChapters = daily.toIntOrNull()?.coerceAtLeast(1) ?: 3
            // The simulation is anchored at the current chapter and today's date in ISO form
            // (yyyy-MM-dd). These writes change only the in-memory config; onStart is what has to
            // apply them.
            book.config.startChapter = book.durChapterIndex
            book.config.startDate = java.time.LocalDate.now().toString()
            book.config.readSimulating = true
            onStart()
        },
        // a running simulation is ended here
        dismiss = if (book.config.readSimulating) AlertButton("Stop") { book.config.readSimulating = false; onStart() }
        else AlertButton("Cancel") { onDismiss() },
    ) { AppNumberField(daily, { daily = it }, Modifier.fillMaxWidth(), "Chapters a day") }
}

/**
 * Init only rebuilds the list. ChineseConverterChanged first stores the new conversion type and
 * asks for the texts to be remade.
 */
sealed interface EffectiveReplacesUiEvent {
    data object Init : EffectiveReplacesUiEvent
    data class ChineseConverterChanged(val type: Int) : EffectiveReplacesUiEvent
}

class EffectiveReplacesState(val items: List<ReplaceRule> = emptyList())

/** The rules that changed the chapter; the Chinese conversion shows among them as a rule of its own. */
class EffectiveReplacesScreenModel(private val rulesProvider: () -> List<ReplaceRule>) {
    /**
     * This rule object only represents the conversion in the list. isChineseConverter compares by
     * identity, so another rule with the same name never matches.
     */
    val chineseConvert = ReplaceRule(name = "Chinese conversion")
    private val _state = MutableStateFlow(EffectiveReplacesState())
    val state: StateFlow<EffectiveReplacesState> = _state

    fun isChineseConverter(rule: ReplaceRule) = rule === chineseConvert

    /**
     * Every event ends with the list rebuilt from rulesProvider, plus the conversion entry when
     * the stored type is non-zero. With type 2 the list is the rules followed by Chinese
     * conversion; with type 0 it is just the rules.
     */
    fun dispatch(event: EffectiveReplacesUiEvent) {
        when (event) {
            EffectiveReplacesUiEvent.Init -> Unit
            is EffectiveReplacesUiEvent.ChineseConverterChanged -> {
                PreferenceProviders.get().putInt("chineseConverterType", event.type)
                // UP_CONTENT is picked up by the reader's observeContentChanges, which remakes all
                // chapter texts.
                ReadBookEvents.postConfig(ReadConfigChange.UP_CONTENT)
            }
        }
        // Reading uses getOrNull, so without a preference provider the type counts as 0 and no
        // conversion entry is added.
        val converter = (PreferenceProviders.getOrNull()?.getInt("chineseConverterType", 0) ?: 0) != 0
        _state.value = EffectiveReplacesState(rulesProvider() + listOfNotNull(chineseConvert.takeIf { converter }))
    }
}

/**
 * Add and Manage keep the dialog open (dismissOnClick false). An empty list shows a single None
 * row, and a rule with a blank name is listed by its pattern.
 */
@Composable
fun EffectiveReplacesDialog(
    book: Book,
    items: List<ReplaceRule>,
    onAdd: () -> Unit,
    onRuleClick: (ReplaceRule) -> Unit,
    onManage: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppAlertDialog(
        onDismiss, "Replace rules in effect: ${book.name}",
        confirm = AlertButton("Add", dismissOnClick = false) { onAdd() },
        dismiss = AlertButton("Manage", dismissOnClick = false) { onManage() },
    ) {
        LazyColumn {
            if (items.isEmpty()) item { Text("None", Modifier.padding(12.dp), AppTheme.colors.secondaryText) }
            items(items) { rule ->
                Text(
                    rule.name.ifBlank { rule.pattern },
                    Modifier.fillMaxWidth().clickable { onRuleClick(rule) }.padding(12.dp), AppTheme.colors.primaryText,
                )
            }
        }
    }
}
