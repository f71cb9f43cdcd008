/*
 * The discovery tab: a search field and group menu, the pinned explores, and the sources with
 * explore kinds; the open source shows its kinds as chips that open its explore pages.
 */
package io.legado.app.ui.main.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.BookSourcePart
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.component.StrokeTextChip
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.all_source
import legado.ui.generated.resources.delete
import legado.ui.generated.resources.edit
import legado.ui.generated.resources.login
import legado.ui.generated.resources.refresh
import legado.ui.generated.resources.search
import legado.ui.generated.resources.search_book_source
import legado.ui.generated.resources.to_top
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The screen holds no data of its own apart from the open state of the group menu. It reads
 * `ExploreUiState` and sends every user action to `actions`.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExploreScreen(model: ExploreScreenModel, listState: LazyListState, actions: ExploreUiActions) {
    val state by model.state.collectAsState()
    val c = AppTheme.colors
    var groupMenu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(AppTheme.DesignTokens.spacingDefault), verticalAlignment = Alignment.CenterVertically) {
            AppSearchField(state.query, actions::onSearch, stringResource(Res.string.search_book_source), Modifier.weight(1f))
            Box {
                // The icon turns to the accent colour while a group filter is set. The group name
                // is its content description.
                IconButton({ groupMenu = true }) { Icon(Icons.Filled.FilterList, state.group, tint = if (state.group.isEmpty()) c.primaryText else c.accent) }
                // The list opens with an empty entry, which stands for all sources. That entry
                // sends the current group, not an empty string, and `SetGroup` in
                // `ExploreScreenModel` clears a group that is sent again. So choosing "all" ends
                // the filter, and choosing the current group ends it too.
                AppDropdownMenu(groupMenu, { groupMenu = false }) {
                    (listOf("") + state.groups).forEach { g ->
                        DropdownMenuItem({ groupMenu = false; actions.onGroup(g.ifEmpty { state.group }) }) {
                            // The entry that matches the current group is shown in the accent
                            // colour; the all entry matches when no group is set.
                            Text(g.ifEmpty { stringResource(Res.string.all_source) }, color = if (g == state.group) c.accent else c.primaryText)
                        }
                    }
                }
            }
        }
        // The pinned row is left out entirely when there are no pins.
        if (state.pins.isNotEmpty()) FlowRow(
            Modifier.padding(horizontal = AppTheme.DesignTokens.spacingDefault),
            Arrangement.spacedBy(6.dp), Arrangement.spacedBy(6.dp),
        ) {
            // A tap opens the pinned explore and a long press removes it.
            state.pins.forEach { pin ->
                StrokeTextChip("★ " + pin.categoryName, textColor = AppTheme.colors.accent, onLongClick = { actions.onRemovePinned(pin) }) { actions.onOpenPinned(pin) }
            }
        }
        // Items are keyed by source URL, so a source keeps its place and state when the list is
        // filtered or reordered.
        LazyColumn(Modifier.fillMaxSize(), listState) {
            items(state.sources, key = { it.bookSourceUrl }) { part ->
                val open = state.expanded?.takeIf { it.bookSourceUrl == part.bookSourceUrl }
                SourceRow(part, open != null, actions)
                // The kinds are drawn inside the same list item, under the row, so they scroll
                // with their source.
                if (open != null) Kinds(open, state, actions)
            }
        }
    }
}

@Composable
private fun SourceRow(part: BookSourcePart, open: Boolean, actions: ExploreUiActions) {
    val c = AppTheme.colors
    // A tap anywhere on the row toggles the source open or closed; only the overflow menu reacts
    // on its own.
    Row(
        Modifier.fillMaxWidth().clickable { actions.onToggleExpand(part) }.padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(part.bookSourceName, color = c.primaryText, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = c.secondaryText)
        // Each entry closes the menu before running its action.
        OverflowMenu { dismiss ->
            val item = @Composable { res: StringResource, run: () -> Unit ->
                DropdownMenuItem({ dismiss(); run() }) { Text(stringResource(res), color = c.primaryText) }
            }
            item(Res.string.edit) { actions.onEditSource(part.bookSourceUrl) }
            item(Res.string.to_top) { actions.onToTop(part) }
            // The login entry appears only for sources that have a login URL.
            if (part.hasLoginUrl) item(Res.string.login) { actions.onLogin(part) }
            item(Res.string.search) { actions.onSearchBook(part) }
            item(Res.string.refresh) { actions.onRefreshSource(part) }
            item(Res.string.delete) { actions.onDeleteSource(part) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Kinds(source: BookSource, state: ExploreUiState, actions: ExploreUiActions) {
    val kinds = state.kinds
    // Null means the kinds are still loading, so a spinner is shown in their place.
    if (kinds == null) {
        CircularProgressIndicator(Modifier.padding(16.dp).size(24.dp), color = AppTheme.colors.accent, strokeWidth = 2.dp)
        return
    }
    FlowRow(Modifier.fillMaxWidth().padding(16.dp, 4.dp, 16.dp, 12.dp), Arrangement.spacedBy(6.dp), Arrangement.spacedBy(6.dp)) {
        kinds.forEach { kind ->
            val url = kind.url?.trim().orEmpty()
            // The order of the cases matters. An "ERROR:" title wins even when a URL is present.
            // The two script prefixes are matched without regard to case. For example,
            // `<js>run()</js>` passes `run()`, and with no closing tag everything after `<js>` is
            // passed.
            val onClick: () -> Unit = when {
                kind.title.startsWith("ERROR:") -> ({ actions.onShowKindError(kind) })
                url.startsWith("@js:", true) -> ({ actions.onRunKindJs(source, url.substring(4)) })
                url.startsWith("<js>", true) -> ({ actions.onRunKindJs(source, url.substring(4).substringBeforeLast("</js>")) })
                // Any other non-empty URL opens an explore page with the kind's title. An empty
                // URL gives a chip that does nothing.
                url.isNotEmpty() -> ({ actions.onOpenExplore(source, kind.title, url) })
                else -> ({})
            }
            // A chip with no URL is drawn in the secondary colour, as a label rather than a link.
            StrokeTextChip(kind.title, textColor = if (url.isEmpty()) AppTheme.colors.secondaryText else AppTheme.colors.primaryText, onClick = onClick)
        }
    }
}
