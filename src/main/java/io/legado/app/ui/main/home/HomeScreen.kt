/*
 * The home tab: a row of the user's tabs with the manage button, and the selected tab's sections,
 * each a title with "more" over its books drawn in the section's style.
 */
package io.legado.app.ui.main.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.HomeSection
import io.legado.app.data.entities.SearchBook
import io.legado.app.ui.bookshelf.toCoverBook
import io.legado.app.ui.compose.component.AppScrollTabRow
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.home_add_section
import legado.ui.generated.resources.home_manage_empty
import legado.ui.generated.resources.home_tab_add
import legado.ui.generated.resources.home_tab_manage
import legado.ui.generated.resources.loading
import legado.ui.generated.resources.more_menu
import org.jetbrains.compose.resources.stringResource

@Composable
fun HomeScreen(
    model: HomeScreenModel,
    listState: LazyListState,
    coverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit,
    onBookClick: (SearchBook) -> Unit,
    onMore: (HomeSection) -> Unit,
) {
    val c = AppTheme.colors
    val tabs by model.tabs.collectAsState()
    val states by model.sections.collectAsState()
    // The tab is kept as an index, which survives recreation, and it can point past the end once
    // tabs are removed.
    var selected by rememberSaveable { mutableStateOf(0) }
    var manageTabs by remember { mutableStateOf(false) }
    var addTab by remember { mutableStateOf(false) }
    var addSectionTo by remember { mutableStateOf<String?>(null) }
    // The index is capped at the last tab: with 3 tabs and index 5 it shows tab 2. With no tabs
    // the last index is -1, so the tab is null.
    val tab = tabs.getOrNull(selected.coerceAtMost(tabs.lastIndex))
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The row marks the tab actually shown, so it stays correct when `selected` points
                // past the end.
                if (tabs.isNotEmpty()) AppScrollTabRow(tabs.size, tabs.indexOf(tab), c.accent) { i ->
                    Tab(i == tabs.indexOf(tab), { selected = i }, text = { Text(tabs[i].title, color = c.primaryText) })
                }
            }
            IconButton({ manageTabs = true }) { Icon(Icons.Filled.Tune, stringResource(Res.string.home_tab_manage), tint = c.primaryText) }
        }
        // With no tab at all, the screen shows only a button to add one.
        if (tab == null) {
            Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                AppTextButton(stringResource(Res.string.home_tab_add)) { addTab = true }
            }
        } else LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(bottom = 16.dp)) {
            // A tab with no sections shows a hint and a button that adds a section to this tab.
            if (tab.sections.isEmpty()) item {
                Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(Res.string.home_manage_empty), color = c.secondaryText)
                    AppTextButton(stringResource(Res.string.home_add_section)) { addSectionTo = tab.title }
                }
            }
            tab.sections.forEach { section ->
                item(section.id) {
                    // The effect is keyed by the section, so loading starts when the item is first
                    // composed and again whenever the section changes.
                    LaunchedEffect(section) { model.load(section) }
                    // Before the model has any state for the section, it counts as loading.
                    val state = states[section.id] ?: HomeSectionState(loading = true)
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(section.title, color = c.primaryText, fontSize = 17.sp, modifier = Modifier.weight(1f))
                        AppTextButton(stringResource(Res.string.more_menu)) { onMore(section) }
                    }
                    when {
                        // The loading and error hints show only while there are no books. Once
                        // books exist, they are drawn even during a reload or after an error.
                        state.books.isEmpty() && state.loading -> Hint(stringResource(Res.string.loading))
                        state.books.isEmpty() && state.error != null ->
                            Hint(state.error, Modifier.clickable { model.load(section, true) })
                        // For style 2 nothing is drawn here; its rows are separate list items
                        // below.
                        section.style != 2 -> SectionBooks(section.style, state.books, coverSlot, onBookClick)
                    }
                }
                // The infinite grid: one list item a row, the last one asks for the next page.
                if (section.style == 2) {
                    // The books are cut into rows of four: 10 books give 3 rows, holding 4, 4 and
                    // 2.
                    val rows = states[section.id]?.books.orEmpty().chunked(4)
                    // The keys join the section id and the row index, so they differ from the
                    // section header's key and from other sections' rows.
                    items(rows.size, key = { "${section.id}#$it" }) { i ->
                        Row(Modifier.padding(start = 16.dp, top = 8.dp), Arrangement.spacedBy(12.dp)) {
                            rows[i].forEach { CoverCell(it, 84, coverSlot, onBookClick) }
                        }
                        // Only the last row asks for more. The effect is keyed by the row count,
                        // so it runs again only when a page adds rows: going from 9 to 10 books
                        // keeps 3 rows and asks for nothing.
                        if (i == rows.lastIndex) LaunchedEffect(rows.size) { model.loadMore(section) }
                    }
                }
            }
        }
    }
    // Each dialog clears its own flag when it closes. `null` stands for a new tab or section.
    if (manageTabs) HomeTabManageDialog { manageTabs = false }
    if (addTab) HomeTabEditDialog(null) { addTab = false }
    // The section dialog gets the title of the tab it adds to.
    addSectionTo?.let { HomeSectionEditDialog(it, null) { addSectionTo = null } }
}

@Composable
private fun Hint(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier.fillMaxWidth().padding(16.dp), color = AppTheme.colors.secondaryText, fontSize = 13.sp)

@Composable
private fun CoverCell(book: SearchBook, width: Int, coverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit, onClick: (SearchBook) -> Unit) {
    Column(Modifier.width(width.dp).clickable { onClick(book) }) {
        // The cover book is built once for each book and kept across recompositions.
        coverSlot(remember(book) { book.toCoverBook(false) }, Modifier.fillMaxWidth(), false, 0)
        Text(book.name, color = AppTheme.colors.primaryText, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun TextCell(index: Int?, book: SearchBook, modifier: Modifier, onClick: (SearchBook) -> Unit) {
    // `index` is a 0-based rank, and null means no rank column is drawn.
    Row(modifier.clickable { onClick(book) }.padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Ranks are shown from 1, and the first three are drawn in the accent colour.
        index?.let { Text("${it + 1}", color = if (it < 3) AppTheme.colors.accent else AppTheme.colors.secondaryText, fontSize = 16.sp, modifier = Modifier.width(32.dp)) }
        Column {
            Text(book.name, color = AppTheme.colors.primaryText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A missing author or kind is left out, together with its separator.
            Text(listOfNotNull(book.author, book.kind).joinToString(" · "), color = AppTheme.colors.secondaryText, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/** Style 0 a row of covers, 1 a ranked list, 3 four rows to swipe (2, the grid, is drawn by the list). */
@Composable
private fun SectionBooks(
    style: Int,
    books: List<SearchBook>,
    coverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit,
    onClick: (SearchBook) -> Unit,
) {
    val gap = Arrangement.spacedBy(AppTheme.DesignTokens.spacingMd)
    when (style) {
        // The ranked list shows only the first 10 books, whatever the number loaded.
        1 -> Column { books.take(10).forEachIndexed { i, b -> TextCell(i, b, Modifier.fillMaxWidth(), onClick) } }
        // Four fixed rows in a height of 224 dp, filled down each column and scrolled sideways,
        // with each cell 260 dp wide.
        3 -> LazyHorizontalGrid(GridCells.Fixed(4), Modifier.fillMaxWidth().height(224.dp)) {
            items(books.size) { TextCell(null, books[it], Modifier.width(260.dp), onClick) }
        }
        else -> LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = gap) {
            // Style 0 and any style not listed above use this row, keyed by book URL.
            itemsIndexed(books, key = { _, b -> b.bookUrl }) { _, b -> CoverCell(b, 90, coverSlot, onClick) }
        }
    }
}
