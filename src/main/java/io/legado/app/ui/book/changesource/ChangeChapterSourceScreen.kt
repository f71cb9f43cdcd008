/*
 * Lays out the screen for switching a chapter's source. It has a title bar with search, a screen
 * filter, start/stop and an overflow menu, then a list of candidate sources, a bottom bar of
 * scroll shortcuts, and an optional chapter list panel drawn over them. All data arrives in
 * ChangeChapterSourceUiState, and every user choice goes back out through the action interfaces
 * and callbacks. The composable itself keeps only the search mode flag, the filter text and the
 * list scroll position. Rows and the bottom bar's jump button decide which entry is the current
 * source with the same origin-plus-book-URL test.
 */
package io.legado.app.ui.book.changesource

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.BookChapter
import io.legado.app.ui.compose.component.FastScrollLazyColumn
import kotlinx.coroutines.launch
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.all_source
import legado.ui.generated.resources.book_source_manage
import legado.ui.generated.resources.checkAuthor
import legado.ui.generated.resources.group
import legado.ui.generated.resources.load_info
import legado.ui.generated.resources.load_toc
import legado.ui.generated.resources.load_word_count
import org.jetbrains.compose.resources.stringResource

/**
 * Stateless toward the caller: every toggle and selection is forwarded, and the displayed values
 * only change when a new state or searchGroup is passed back in.
 */
@Composable
fun ChangeChapterSourceScreen(
    state: ChangeChapterSourceUiState,
    actions: ChangeChapterSourceUiActions,
    menuActions: ChangeChapterSourceMenuActions,
    itemActions: ChangeChapterSourceItemActions,
    searchGroup: String,
    onSearchGroupChange: (String) -> Unit,
    onGroupPickerSelect: (String) -> Unit,
    groups: List<String>,
    onTocHide: () -> Unit,
    onClickChapter: (chapter: BookChapter, originUrl: String) -> Unit
) {
    // Saved with rememberSaveable so the search field stays open or closed across configuration
    // changes; each change is mirrored to actions.onSearchModeChange.
    var searchMode by rememberSaveable {
        mutableStateOf(false)
    }
    // Holds the last filter text typed into the title bar, starting empty, and is forwarded to
    // actions.onScreen on every change.
    var screenKey by rememberSaveable {
        mutableStateOf("")
    }

    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Jump back to the top whenever the first result changes
    LaunchedEffect(state.sources.firstOrNull()?.let { "${it.origin}|${it.bookUrl}" }) {
        // The effect's key is null for an empty list, so clearing the results also restarts it;
        // the guard skips scrolling when there is nothing to show.
        if (state.sources.isNotEmpty()) {
            listState.scrollToItem(0)
        }
    }

    Column(Modifier.fillMaxSize()) {
        ChangeSourceTitleBar(
            title = state.chapterTitle,
            subtitle = null,
            searchMode = searchMode,
            screenKey = screenKey,
            refreshing = state.isLoading,
            onNavigationClick = actions::onBack,
            onSearchModeChange = {
                searchMode = it
                actions.onSearchModeChange(it)
            },
            onScreenChange = {
                screenKey = it
                actions.onScreen(it)
            },
            onActionClick = actions::onStartStop,
            menuContent = { dismiss ->
                var showGroup by remember { mutableStateOf(false) }
                if (showGroup) {
                    // A searchGroup that is empty, or that names a group no longer in groups, both
                    // count as all sources, so exactly one radio item stays selected.
                    RadioMenuItem(
                        text = stringResource(Res.string.all_source),
                        selected = searchGroup.isEmpty() || !groups.contains(searchGroup),
                        onClick = {
                            dismiss()
                            onGroupPickerSelect("")
                        }
                    )
                    // Choosing a group closes the menu before reporting it; the menu then shows
                    // the main items again the next time it opens, because showGroup is remembered
                    // inside the menu content.
                    groups.forEach { group ->
                        RadioMenuItem(
                            text = group,
                            selected = group == searchGroup,
                            onClick = {
                                dismiss()
                                onGroupPickerSelect(group)
                            }
                        )
                    }
                } else {
                    TextMenuItem(
                        text = stringResource(Res.string.book_source_manage),
                        onClick = {
                            dismiss()
                            menuActions.onBookSourceManage()
                        }
                    )
                    // Each check item sends the inverse of the current state value rather than
                    // flipping anything locally, so the tick only moves once the caller supplies
                    // an updated state.
                    CheckMenuItem(
                        text = stringResource(Res.string.checkAuthor),
                        checked = state.checkAuthor,
                        onClick = {
                            dismiss()
                            menuActions.onCheckAuthorChange(!state.checkAuthor)
                        }
                    )
                    CheckMenuItem(
                        text = stringResource(Res.string.load_word_count),
                        checked = state.loadWordCount,
                        onClick = {
                            dismiss()
                            menuActions.onLoadWordCountChange(!state.loadWordCount)
                        }
                    )
                    CheckMenuItem(
                        text = stringResource(Res.string.load_info),
                        checked = state.loadInfo,
                        onClick = {
                            dismiss()
                            menuActions.onLoadInfoChange(!state.loadInfo)
                        }
                    )
                    CheckMenuItem(
                        text = stringResource(Res.string.load_toc),
                        checked = state.loadToc,
                        onClick = {
                            dismiss()
                            menuActions.onLoadTocChange(!state.loadToc)
                        }
                    )
                    // Switches the menu to the group picker without closing it
                    TextMenuItem(
                        text = stringResource(Res.string.group),
                        onClick = {
                            showGroup = true
                        }
                    )
                }
            }
        )

        // weight(1f) gives the list area all height left under the title bar, and the Box lets the
        // chapter panel stack on top of it.
        Box(modifier = Modifier.weight(1f)) {
            Column(Modifier.fillMaxSize()) {
                ChangeSourceRefreshBar(refreshing = state.isLoading)
                FastScrollLazyColumn(
                    state = listState,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // The key joins origin and bookUrl, so every pair must be unique in
                    // state.sources, because Compose rejects duplicate keys in a lazy list.
                    changeSourceItems(state.sources, state, itemActions, actions)
                }
                // The middle button is labelled with the current book's originName, or left blank
                // when there is no book.
                ChangeSourceBottomBar(
                    currentSourceName = state.book?.originName.orEmpty(),
                    onCurrentSourceClick = {
                        val index = state.sources.indexOfFirst {
                            (state.book == null || it.origin == state.book?.origin) &&
                                it.bookUrl == state.curBookUrl
                        }
                        if (index >= 0) {
                            coroutineScope.launch {
                                // The negative offset moves the found row down by half the
                                // viewport height. For a 1000 px viewport the offset is -500, so
                                // the current source shows near the middle instead of at the top
                                // edge.
                                listState.scrollToItem(index, -listState.layoutInfo.viewportSize.height / 2)
                            }
                        }
                    },
                    onScrollToFirstClick = {
                        coroutineScope.launch {
                            listState.scrollToItem(0)
                        }
                    },
                    onScrollToLastClick = {
                        coroutineScope.launch {
                            // Checked inside the coroutine because lastIndex is -1 for an empty
                            // list, which is not a valid scroll target.
                            if (state.sources.isNotEmpty()) {
                                listState.scrollToItem(state.sources.lastIndex)
                            }
                        }
                    }
                )
            }
            // Composed after the Column inside the same Box, so the chapter panel is drawn over
            // the source list and bottom bar while tocVisible is true.
            if (state.isTocVisible) {
                ChapterTocPanel(
                    chapters = state.tocList,
                    durChapterIndex = state.durChapterIndex,
                    loading = state.isTocLoading,
                    onHide = onTocHide,
                    onClickChapter = onClickChapter
                )
            }
        }
    }
}
