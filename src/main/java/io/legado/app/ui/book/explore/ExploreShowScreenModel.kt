/*
 * The explore list screen's state, the events that change it, and the callbacks its cells call.
 */
package io.legado.app.ui.book.explore

import io.legado.app.data.entities.SearchBook
import io.legado.app.ui.explore.ExploreShowViewModelShared
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

sealed interface ExploreShowUiEvent {
    data object StartLoad : ExploreShowUiEvent
    /**
     * The list is replaced whole, not appended to. The footer text is picked in order: an empty
     * list shows emptyText, a list with no more pages shows bottomLineText, and otherwise it is
     * null. For example, 12 books with hasMore = false show bottomLineText, and 0 books show
     * emptyText whatever hasMore is.
     */
    data class BooksLoaded(val books: List<SearchBook>, val hasMore: Boolean, val emptyText: String, val bottomLineText: String) : ExploreShowUiEvent
    /**
     * The footer shows errorLoadText on one line and the message under it. The book list is left
     * as it was, so books already shown stay on screen.
     */
    data class ErrorLoaded(val msg: String, val errorLoadText: String) : ExploreShowUiEvent
    data class IsFavoriteChanged(val value: Boolean) : ExploreShowUiEvent
    data object OptionsVersionBump : ExploreShowUiEvent
    data object BookshelfVersionBump : ExploreShowUiEvent
    data class ExploreStyleChanged(val style: Int) : ExploreShowUiEvent
    data class LoginAvailabilityChanged(val value: Boolean) : ExploreShowUiEvent
    data class TitleChanged(val title: String) : ExploreShowUiEvent
}

interface ExploreShowUiActions {
    fun isInBookshelf(book: SearchBook): Boolean
    fun onBookClick(book: SearchBook, longPress: Boolean, pageToken: String?)
    fun onScrollToBottom()
}

/** Asks for the next page when the grid's end comes into view. */
object ExplorePreloadSignal

/**
 * Keeps the explore list's state in one StateFlow that changes only through dispatch, and owns a
 * coroutine scope that lasts until onCleared.
 */
class ExploreShowScreenModel : ScreenModel {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. The scope runs on the
     * Default dispatcher until onCleared cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Gets this model's own scope, which onCleared cancels.
     */
    val vm = ExploreShowViewModelShared(scope)
    var booted = false
    private val _state = MutableStateFlow(ExploreShowUiState("", emptyList(), 0, false, false, 0, 0, 0, false, null))
    val state: StateFlow<ExploreShowUiState> = _state

    /**
     * update retries its lambda on a compare-and-set. Concurrent dispatches from different threads
     * therefore don't lose each other's changes, but the lambda may run more than once, so it must
     * stay free of side effects.
     */
    fun dispatch(event: ExploreShowUiEvent) = _state.update { s ->
        when (event) {
            // Clearing footerText here lets the loading indicator show without an old end or error
            // message.
            ExploreShowUiEvent.StartLoad -> s.copy(footerLoading = true, footerText = null)
            is ExploreShowUiEvent.BooksLoaded -> s.copy(
                books = event.books, footerLoading = false,
                footerText = if (event.books.isEmpty()) event.emptyText else if (!event.hasMore) event.bottomLineText else null,
            )
            is ExploreShowUiEvent.ErrorLoaded -> s.copy(footerLoading = false, footerText = "${event.errorLoadText}\n${event.msg}")
            is ExploreShowUiEvent.IsFavoriteChanged -> s.copy(isFavorite = event.value)
            // The counter goes up by one on each bump, so the new state is never equal to the old
            // one. StateFlow skips equal values, so without the bump collectors would not see a
            // change that lives outside this state.
            ExploreShowUiEvent.OptionsVersionBump -> s.copy(optionsVersion = s.optionsVersion + 1)
            // Same as the options counter: each bump makes a distinct state, so collectors that
            // depend on bookshelf membership are told to look again.
            ExploreShowUiEvent.BookshelfVersionBump -> s.copy(bookshelfVersion = s.bookshelfVersion + 1)
            is ExploreShowUiEvent.ExploreStyleChanged -> s.copy(exploreStyle = event.style)
            is ExploreShowUiEvent.LoginAvailabilityChanged -> s.copy(canLogin = event.value)
            is ExploreShowUiEvent.TitleChanged -> s.copy(title = event.title)
        }
    }

    /**
     * Cancels every coroutine started in this scope, including those started by vm with it.
     */
    override fun onCleared() = scope.cancel()
}
