/*
 * Keeps the change-chapter-source screen's UI state in one state flow and turns each incoming
 * event into a field replacement. Callers push events through dispatch, and observers collect
 * state, which is a read-only view. Each branch copies the current state and changes only the
 * fields its event carries. Events therefore stay independent of one another and may arrive in any
 * order.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ChangeChapterSourceScreenModel : ScreenModel {
    /**
     * The mutable flow stays private so that dispatch is the only path that changes state, and it
     * starts from a default UiState.
     */
    private val _state = MutableStateFlow(ChangeChapterSourceUiState())
    val state: StateFlow<ChangeChapterSourceUiState> = _state.asStateFlow()

    /**
     * update applies each copy against the latest value and retries if another update landed in
     * between, so concurrent dispatches don't overwrite each other's fields.
     */
    fun dispatch(event: ChangeChapterSourceUiEvent) {
        when (event) {
            is ChangeChapterSourceUiEvent.LoadingChanged -> {
                _state.update { it.copy(isLoading = event.isLoading) }
            }

            is ChangeChapterSourceUiEvent.SourcesLoaded -> {
                _state.update { it.copy(sources = event.sources) }
            }

            is ChangeChapterSourceUiEvent.ChapterInfoUpdated -> {
                // Title and index are set in a single update, so observers never see a new title
                // paired with a stale index.
                _state.update {
                    it.copy(chapterTitle = event.title, chapterIndex = event.index)
                }
            }

            is ChangeChapterSourceUiEvent.CurBookUrlChanged -> {
                _state.update { it.copy(curBookUrl = event.url) }
            }

            is ChangeChapterSourceUiEvent.GroupsLoaded -> {
                _state.update { it.copy(groups = event.groups) }
            }

            is ChangeChapterSourceUiEvent.SearchGroupChanged -> {
                _state.update { it.copy(searchGroup = event.group) }
            }

            is ChangeChapterSourceUiEvent.TocVisibleChanged -> {
                _state.update { it.copy(isTocVisible = event.value) }
            }

            is ChangeChapterSourceUiEvent.TocLoadingChanged -> {
                _state.update { it.copy(isTocLoading = event.value) }
            }

            is ChangeChapterSourceUiEvent.TocListLoaded -> {
                _state.update { it.copy(tocList = event.list) }
            }

            is ChangeChapterSourceUiEvent.DurChapterIndexChanged -> {
                // This is kept apart from the chapterIndex set by ChapterInfoUpdated, and each
                // value changes only through its own event.
                _state.update { it.copy(durChapterIndex = event.value) }
            }

            is ChangeChapterSourceUiEvent.TotalSourceCountChanged -> {
                _state.update { it.copy(totalSourceCount = event.value) }
            }

            is ChangeChapterSourceUiEvent.CheckAuthorChanged -> {
                _state.update { it.copy(checkAuthor = event.value) }
            }

            is ChangeChapterSourceUiEvent.LoadInfoChanged -> {
                _state.update { it.copy(loadInfo = event.value) }
            }

            is ChangeChapterSourceUiEvent.LoadTocChanged -> {
                _state.update { it.copy(loadToc = event.value) }
            }

            is ChangeChapterSourceUiEvent.LoadWordCountChanged -> {
                _state.update { it.copy(loadWordCount = event.value) }
            }

            is ChangeChapterSourceUiEvent.BookInitialized -> {
                _state.update { it.copy(book = event.book) }
            }
        }
    }
}
