/*
 * Adds or edits a section of a home tab: its title, a source with explore kinds (picked from the
 * list or from a pinned explore), one of the source's kinds and the drawing style.
 */
package io.legado.app.ui.main.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.HomeSection
import io.legado.app.data.entities.PinnedExplore
import io.legado.app.data.entities.rule.ExploreKind
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.RadioChip
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.route.homeBookSource
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.explore_style
import legado.ui.generated.resources.home_add_section
import legado.ui.generated.resources.home_style_cover_row
import legado.ui.generated.resources.home_style_four_row
import legado.ui.generated.resources.home_style_infinite_grid
import legado.ui.generated.resources.home_style_rank_list
import legado.ui.generated.resources.home_section_edit
import legado.ui.generated.resources.home_section_incomplete
import legado.ui.generated.resources.home_section_title
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.select_book_source
import org.jetbrains.compose.resources.stringResource

/**
 * Edits a section of the home tab named tabTitle, or adds one when existingSection is null, and
 * saves it only when a source, an explore URL and a name are all present. The title and style are
 * plain state. Source, explore URL and kind name are state holders that the pick helpers write to
 * directly. The source is loaded in the background for an existing section or set by a pick.
 * Picking a source changes the key of the kinds loader, so the chip row follows it. The kind chips
 * set the explore URL and name, and the confirm button puts it all together, falling back to the
 * kind's title when the title field is blank.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeSectionEditDialog(tabTitle: String, existingSection: HomeSection?, onDismiss: () -> Unit) {
    // Scope for the save and the pick loads; it belongs to the dialog's composition.
    val scope = rememberCoroutineScope()
    // Title and style are keyed on existingSection, so opening another section resets them; the
    // other states below are not keyed.
    var title by remember(existingSection) { mutableStateOf(existingSection?.title.orEmpty()) }
    var style by remember(existingSection) { mutableStateOf(existingSection?.style ?: 0) }
    val selectedSource = remember { mutableStateOf<BookSource?>(null) }
    // Starts at the saved explore URL, so the matching kind chip shows as selected once the kinds
    // arrive, even before any tap.
    val selectedExploreUrl = remember { mutableStateOf(existingSection?.exploreUrl) }
    val selectedExploreName = remember { mutableStateOf<String?>(null) }
    // A new section opens with the picker already expanded, because it has no source yet.
    var picking by remember { mutableStateOf(existingSection == null) }
    var filter by remember { mutableStateOf("") }
    // Loads the saved section's source off the main thread; it may set null when homeBookSource
    // finds none, which leaves the source label showing the select prompt.
    LaunchedEffect(existingSection) {
        existingSection?.let { selectedSource.value = withContext(ioDispatcher) { homeBookSource(it) } }
    }
    // Loaded once, as name and URL labels of the sources that have explore kinds.
    val parts by produceState(emptyList<BookSourceLabel>()) {
        value = withContext(ioDispatcher) { loadExploreParts() }.map { BookSourceLabel(it.bookSourceName, it.bookSourceUrl) }
    }
    val pins by produceState(emptyList<PinnedExplore>()) { value = loadPinnedExplores() }
    // Keyed on the selected source, so a new pick reloads the chips. Kinds with a null or blank
    // URL are dropped because a section needs an explore URL.
    val kinds by produceState(emptyList<ExploreKind>(), selectedSource.value) {
        value = selectedSource.value?.let { loadExploreKinds(it) }.orEmpty().filter { !it.url.isNullOrBlank() }
    }
    // Strings are read here because the click lambdas below are not composable and cannot call
    // stringResource.
    val incomplete = stringResource(Res.string.home_section_incomplete)
    val noExplore = stringResource(Res.string.select_book_source)
    // A section's style is its index in this list: 0 cover row, 1 rank list, 2 infinite grid, 3
    // four row. The default is 0.
    val styles = listOf(Res.string.home_style_cover_row, Res.string.home_style_rank_list, Res.string.home_style_infinite_grid, Res.string.home_style_four_row)
    val c = AppTheme.colors
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = stringResource(if (existingSection == null) Res.string.home_add_section else Res.string.home_section_edit),
        confirmButton = AlertButton(stringResource(Res.string.ok), dismissOnClick = false) {
            val source = selectedSource.value
            val url = selectedExploreUrl.value
            // The name falls back from the trimmed title to the last tapped kind, then to the kind
            // whose URL matches. For example, editing a section, clearing its title and tapping
            // nothing uses the title of the saved URL's kind.
            val name = title.trim().ifEmpty { selectedExploreName.value ?: kinds.firstOrNull { it.url == url }?.title.orEmpty() }
            // The source can still be null while the background load for an existing section is
            // running, so an early tap also shows the toast.
            if (source == null || url.isNullOrBlank() || name.isEmpty()) {
                Toasters.get().toast(incomplete)
            } else {
                // Copying the existing section keeps its id and any fields not set here.
                val section = (existingSection ?: HomeSection()).copy(
                    title = name, sourceUrl = source.bookSourceUrl, sourceName = source.bookSourceName, exploreUrl = url, style = style,
                )
                scope.launch { saveHomeSection(existingSection, tabTitle, section, onDismiss) }
            }
        },
        dismissButton = AlertButton(stringResource(Res.string.cancel)),
    ) {
        Column(Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
            AppUnderlineTextField(title, { title = it }, Modifier.fillMaxWidth(), stringResource(Res.string.home_section_title), true)
            Text(
                selectedSource.value?.bookSourceName ?: stringResource(Res.string.select_book_source),
                color = c.accent, modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp).clickable { picking = !picking },
            )
            if (picking) {
                AppSearchField(filter, { filter = it }, modifier = Modifier.fillMaxWidth())
                // Pins come before sources. The match is a case-sensitive substring, and an empty
                // filter shows all items.
                val shown: List<Any> = pins.filter { filter in it.categoryName || filter in it.sourceName } +
                    parts.filter { filter in it.name }
                // Pins are told apart by the star prefix and show their category and source.
                val pick = HomeSearchPickItem(shown, { if (it is BookSourceLabel) it.name else (it as PinnedExplore).let { p -> "★ ${p.categoryName} · ${p.sourceName}" } }, c) { item ->
                    picking = false
                    scope.launch {
                        if (item is BookSourceLabel) loadSelectedSource(item, selectedSource, selectedExploreUrl, selectedExploreName)
                        else selectPinnedSource(noExplore, item as PinnedExplore, selectedSource, selectedExploreUrl, selectedExploreName)
                    }
                }
                // The nested lazy list needs a bounded height inside the vertically scrolling
                // column, or Compose rejects its unbounded constraint.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) { items(shown.size) { pick(this, it) } }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                kinds.forEach { k ->
                    RadioChip(k.title, k.url == selectedExploreUrl.value) {
                        // The URL and the name are set together, so the name fallback matches the
                        // chip that is shown as selected.
                        selectedExploreUrl.value = k.url
                        selectedExploreName.value = k.title
                    }
                }
            }
            Text(stringResource(Res.string.explore_style), color = c.secondaryText, modifier = Modifier.heightIn(min = 32.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chip's position is stored as the style index.
                styles.forEachIndexed { i, s -> RadioChip(stringResource(s), style == i) { style = i } }
            }
        }
    }
}
