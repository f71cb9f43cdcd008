/*
 * Parts of the change-source dialogs: title bar with filter and menu, progress strip, result rows,
 * jump bar, and the chapter list of a picked source.
 */
package io.legado.app.ui.book.changesource

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.SearchBook
import io.legado.app.ui.compose.component.AppMenuCheckbox
import io.legado.app.ui.compose.component.AppRadioButton
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.FastScrollLazyColumn
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.theme.AppTheme

/**
 * The bar switches between title and filter field with `searchMode`. The action button shows Stop
 * while refreshing and Refresh otherwise, but both call the same `onActionClick`, so the caller
 * decides what a click means.
 */
@Composable
fun ChangeSourceTitleBar(
    title: String,
    subtitle: String?,
    searchMode: Boolean,
    screenKey: String,
    refreshing: Boolean,
    onNavigationClick: () -> Unit,
    onSearchModeChange: (Boolean) -> Unit,
    onScreenChange: (String) -> Unit,
    onActionClick: () -> Unit,
    menuContent: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
) {
    val c = AppTheme.colors
    Row(Modifier.fillMaxWidth().background(c.bottomBackground).height(56.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onNavigationClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = c.primaryText) }
        Box(Modifier.weight(1f)) {
            // The filter text is held by the caller. Each edit goes out through `onScreenChange`.
            if (searchMode) AppSearchField(screenKey, onScreenChange, "Filter", textFieldModifier = Modifier.fillMaxWidth())
            else Column {
                Text(title, color = c.primaryText, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // With a null subtitle, only the title line is shown.
                subtitle?.let { Text(it, color = c.secondaryText, fontSize = 12.sp, maxLines = 1) }
            }
        }
        // The button passes the inverse of the current mode. The Close icon leaves filter mode.
        IconButton({ onSearchModeChange(!searchMode) }) {
            Icon(if (searchMode) Icons.Filled.Close else Icons.Filled.FilterList, "filter", tint = c.primaryText)
        }
        IconButton(onActionClick) { Icon(if (refreshing) Icons.Filled.Stop else Icons.Filled.Refresh, null, tint = c.primaryText) }
        // `menuContent` receives the menu's `dismiss`, so entries can close the menu themselves.
        OverflowMenu(menuContent)
    }
}

/**
 * The row and the radio button both call `onClick`. The item does not close the menu.
 */
@Composable
fun RadioMenuItem(text: String, selected: Boolean, onClick: () -> Unit) = DropdownMenuItem(onClick) {
    AppRadioButton(selected, onClick)
    Text(text, color = AppTheme.colors.primaryText)
}

/**
 * The checkbox only shows `checked`. Toggling is done by the row's `onClick`.
 */
@Composable
fun CheckMenuItem(text: String, checked: Boolean, onClick: () -> Unit) = DropdownMenuItem(onClick) {
    AppMenuCheckbox(checked)
    Text(text, Modifier.padding(start = 8.dp), AppTheme.colors.primaryText)
}

@Composable
fun TextMenuItem(text: String, onClick: () -> Unit) = DropdownMenuItem(onClick) { Text(text, color = AppTheme.colors.primaryText) }

@Composable
fun ChangeSourceRefreshBar(refreshing: Boolean) {
    // When idle, a spacer of the same 2 dp height keeps the rows below from shifting as refreshing
    // starts and stops.
    if (refreshing) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = AppTheme.colors.accent)
    else Spacer(Modifier.height(2.dp))
}

/** [onScrollToFirstClick] goes to the first row, [onScrollToLastClick] to the last, [onCurrentSourceClick] to the current source. */
@Composable
fun ChangeSourceBottomBar(currentSourceName: String, onCurrentSourceClick: () -> Unit, onScrollToFirstClick: () -> Unit, onScrollToLastClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(AppTheme.colors.bottomBackground), verticalAlignment = Alignment.CenterVertically) {
        AppTextButton("Top", onClick = onScrollToFirstClick)
        // The current source's button takes all the width left between Top and Bottom.
        AppTextButton(currentSourceName, Modifier.weight(1f), onClick = onCurrentSourceClick)
        AppTextButton("Bottom", onClick = onScrollToLastClick)
    }
}

/** One result: source, latest chapter, word count; its menu moves, scores, edits, disables or deletes the source. */
@Composable
fun SearchBookItem(
    item: SearchBook,
    isCurrentSource: Boolean,
    loadWordCount: Boolean,
    getScore: () -> Int,
    setScore: (Int) -> Unit,
    onClick: () -> Unit,
    onTop: () -> Unit,
    onBottom: () -> Unit,
    onEdit: () -> Unit,
    onDisable: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = AppTheme.colors
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The current source is shown in bold and gets a check mark.
            Text(item.originName, color = c.primaryText, fontSize = 15.sp, fontWeight = if (isCurrentSource) FontWeight.Bold else null, maxLines = 1)
            // Author, latest chapter and word count (only when `loadWordCount` is set) are shown
            // one per line. Null and blank values are left out, so they take no space.
            listOfNotNull(item.author, item.latestChapterTitle, item.wordCount?.takeIf { loadWordCount }).filter { it.isNotBlank() }.forEach {
                Text(it, color = c.secondaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (isCurrentSource) Icon(Icons.Filled.Check, "current", tint = c.accent)
        OverflowMenu { dismiss ->
            val score = getScore()
            // Each entry closes the menu before running its action.
            TextMenuItem("To top") { dismiss(); onTop() }
            TextMenuItem("To bottom") { dismiss(); onBottom() }
            TextMenuItem("Score up ($score)") { dismiss(); setScore(score + 1) }
            TextMenuItem("Score down ($score)") { dismiss(); setScore(score - 1) }
            TextMenuItem("Edit source") { dismiss(); onEdit() }
            TextMenuItem("Disable source") { dismiss(); onDisable() }
            TextMenuItem("Delete source") { dismiss(); onDelete() }
        }
    }
}

@Composable
fun TocItemRow(chapter: BookChapter, isCurrentChapter: Boolean, onClick: () -> Unit) {
    val c = AppTheme.colors
    Text(
        chapter.title, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)
            .padding(start = if (chapter.isVolume) 0.dp else 8.dp),
        if (isCurrentChapter) c.accent else c.primaryText, 15.sp,
        fontWeight = if (chapter.isVolume || isCurrentChapter) FontWeight.Bold else null, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** The chapters of the source picked in the chapter dialog; a tap gives the chapter and the next one's URL. */
@Composable
fun ChapterTocPanel(
    chapters: List<BookChapter>?,
    durChapterIndex: Int,
    loading: Boolean,
    onHide: () -> Unit,
    onClickChapter: (BookChapter, String) -> Unit,
) {
    val listState = rememberLazyListState()
    // A null chapter list is shown as empty.
    val list = chapters.orEmpty()
    // The list runs again for each new list. It scrolls so the current chapter sits about three
    // rows below the top, clamped to the list: index 10 goes to item 7, index 1 to item 0.
    LaunchedEffect(list) { if (list.isNotEmpty()) listState.scrollToItem((durChapterIndex - 3).coerceIn(0, list.size - 1)) }
    Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Chapters", Modifier.weight(1f).padding(16.dp), AppTheme.colors.primaryText, 16.sp)
            IconButton(onHide) { Icon(Icons.Filled.Close, "hide", tint = AppTheme.colors.primaryText) }
        }
        // The same 2 dp strip marks the table of contents as loading.
        ChangeSourceRefreshBar(loading)
        FastScrollLazyColumn(Modifier.weight(1f), listState) {
            // `ChapterTocItem` builds the row content for index `it`, which is invoked at once in
            // this item scope. A null next-chapter URL reaches `onClickChapter` as an empty
            // string.
            items(list.size) { ChapterTocItem(list, durChapterIndex, { c, next -> onClickChapter(c, next.orEmpty()) }, list)(this, it) }
        }
    }
}
