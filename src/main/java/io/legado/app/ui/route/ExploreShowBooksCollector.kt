/*
 * Turns each list of books emitted by the shared view model into a BooksLoaded event on the screen
 * model. The empty and bottom-line texts are fixed when the collector is built and are attached
 * unchanged to every event.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.SearchBook
import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.book.explore.ExploreShowUiEvent
import io.legado.app.ui.explore.ExploreShowViewModelShared
import kotlinx.coroutines.flow.FlowCollector

internal class ExploreShowBooksCollector(
    private val screenModel: ExploreShowScreenModel,
    private val vm: ExploreShowViewModelShared,
    private val emptyText: String,
    private val bottomLineText: String
) : FlowCollector<List<SearchBook>> {
    override suspend fun emit(books: List<SearchBook>) {
        // hasNextPage is read when each list arrives, so the event carries the view model's paging
        // state at that moment, not at construction.
        screenModel.dispatch(
            ExploreShowUiEvent.BooksLoaded(
                books = books,
                hasMore = vm.hasNextPage,
                emptyText = emptyText,
                bottomLineText = bottomLineText
            )
        )
    }
}
