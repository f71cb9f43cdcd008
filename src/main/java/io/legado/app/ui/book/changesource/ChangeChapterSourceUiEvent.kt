/*
 * Defines the set of messages that carry state changes to a screen, each message holding one new
 * value such as a loading flag, a loaded list or the current chapter position.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.SearchBook

/**
 * Because the interface is sealed, a `when` over these events can be exhaustive without an else
 * branch, so adding a subtype forces every such `when` to handle it.
 */
sealed interface ChangeChapterSourceUiEvent {
    data class LoadingChanged(val isLoading: Boolean) : ChangeChapterSourceUiEvent
    data class SourcesLoaded(val sources: List<SearchBook>) : ChangeChapterSourceUiEvent
    /**
     * Title and index arrive in one event, so a receiver updates both together rather than seeing
     * one without the other.
     */
    data class ChapterInfoUpdated(val title: String, val index: Int) : ChangeChapterSourceUiEvent
    data class CurBookUrlChanged(val url: String?) : ChangeChapterSourceUiEvent
    data class GroupsLoaded(val groups: List<String>) : ChangeChapterSourceUiEvent
    data class SearchGroupChanged(val group: String) : ChangeChapterSourceUiEvent
    data class TocVisibleChanged(val value: Boolean) : ChangeChapterSourceUiEvent
    data class TocLoadingChanged(val value: Boolean) : ChangeChapterSourceUiEvent
    /**
     * The list is nullable, so receivers must handle null apart from an empty list.
     */
    data class TocListLoaded(val list: List<BookChapter>?) : ChangeChapterSourceUiEvent
    data class DurChapterIndexChanged(val value: Int) : ChangeChapterSourceUiEvent
    data class TotalSourceCountChanged(var value: Int) : ChangeChapterSourceUiEvent
    data class CheckAuthorChanged(val value: Boolean) : ChangeChapterSourceUiEvent
    data class LoadInfoChanged(val value: Boolean) : ChangeChapterSourceUiEvent
    data class LoadTocChanged(val value: Boolean) : ChangeChapterSourceUiEvent
    data class LoadWordCountChanged(val value: Boolean) : ChangeChapterSourceUiEvent
    /**
     * Carries the whole `Book` instead of a single field.
     */
    data class BookInitialized(val book: Book) : ChangeChapterSourceUiEvent
}
