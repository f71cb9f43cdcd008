/*
 * States, events and callbacks of the change-source dialogs: the whole-book one, and the
 * chapter one (ChangeChapterSourceScreenModel) that also shows a picked source's chapters.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.SearchBook
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * This is the whole-book dialog's state. It is never changed in place; `dispatch` replaces it with
 * a copy.
 */
data class ChangeSourceUiState(
    val book: Book? = null,
    val curBookUrl: String? = null,
    val loadWordCount: Boolean = false,
    val sources: List<SearchBook> = emptyList(),
    val isLoading: Boolean = false,
    val groups: List<String> = emptyList(),
    val totalSourceCount: Int = 0,
    val durText: String = "",
)

/**
 * Each event replaces exactly one field of the state.
 */
sealed interface ChangeSourceUiEvent {
    data class CurBookUrlChanged(val url: String?) : ChangeSourceUiEvent
    data class GroupsLoaded(val groups: List<String>) : ChangeSourceUiEvent
    data class LoadingChanged(val isLoading: Boolean) : ChangeSourceUiEvent
    data class TotalSourceCountChanged(val value: Int) : ChangeSourceUiEvent
    data class DurTextChanged(val text: String) : ChangeSourceUiEvent
    data class SourcesLoaded(val sources: List<SearchBook>) : ChangeSourceUiEvent
}

/**
 * The constructor seeds the book, takes the current URL from its book URL, and sets the word-count
 * switch. Every other field keeps its default until an event arrives.
 */
class ChangeSourceScreenModel(book: Book, loadWordCount: Boolean) : ScreenModel {
    private val _state = MutableStateFlow(ChangeSourceUiState(book, book.bookUrl, loadWordCount))
    /**
     * This read-only view is the only way out, so changes go through `dispatch`.
     */
    val state: StateFlow<ChangeSourceUiState> = _state

    /**
     * `update` swaps the value atomically and may run the lambda again under contention, which is
     * why the lambda only copies. The `when` is exhaustive over the sealed events, so a new event
     * type needs a branch here.
     */
    fun dispatch(event: ChangeSourceUiEvent) = _state.update {
        when (event) {
            is ChangeSourceUiEvent.CurBookUrlChanged -> it.copy(curBookUrl = event.url)
            is ChangeSourceUiEvent.GroupsLoaded -> it.copy(groups = event.groups)
            is ChangeSourceUiEvent.LoadingChanged -> it.copy(isLoading = event.isLoading)
            is ChangeSourceUiEvent.TotalSourceCountChanged -> it.copy(totalSourceCount = event.value)
            is ChangeSourceUiEvent.DurTextChanged -> it.copy(durText = event.text)
            is ChangeSourceUiEvent.SourcesLoaded -> it.copy(sources = event.sources)
        }
    }
}

interface ChangeSourceUiActions {
    fun onItemClick(book: SearchBook)
}

/**
 * These mirror the model's per-hit operations. `getScore` is called each time a row's menu
 * composes.
 */
interface ChangeSourceItemActions {
    fun onTop(book: SearchBook)
    fun onBottom(book: SearchBook)
    fun onEdit(book: SearchBook)
    fun onDisable(book: SearchBook)
    fun onDelete(book: SearchBook)
    fun getScore(book: SearchBook): Int
    fun setScore(book: SearchBook, score: Int)
}

/**
 * In the chapter dialog's state, a null `tocList` means no chapter list is held, which is not the
 * same as an empty one. `durChapterIndex` is the position the chapter panel scrolls to.
 */
data class ChangeChapterSourceUiState(
    val isLoading: Boolean = false,
    val sources: List<SearchBook> = emptyList(),
    val chapterTitle: String = "",
    val chapterIndex: Int = 0,
    val curBookUrl: String? = null,
    val groups: List<String> = emptyList(),
    val searchGroup: String = "",
    val isTocVisible: Boolean = false,
    val isTocLoading: Boolean = false,
    val tocList: List<BookChapter>? = null,
    val durChapterIndex: Int = 0,
    val totalSourceCount: Int = 0,
    val checkAuthor: Boolean = false,
    val loadInfo: Boolean = false,
    val loadToc: Boolean = false,
    val loadWordCount: Boolean = false,
    val book: Book? = null,
)

/**
 * These are the menu's switches. Each receives the new value, not a toggle request.
 */
interface ChangeChapterSourceMenuActions {
    fun onBookSourceManage()
    fun onCheckAuthorChange(value: Boolean)
    fun onLoadWordCountChange(value: Boolean)
    fun onLoadInfoChange(value: Boolean)
    fun onLoadTocChange(value: Boolean)
}

/**
 * It adds no members. It only gives the chapter dialog its own type for the same item actions.
 */
interface ChangeChapterSourceItemActions : ChangeSourceItemActions
