/*
 * Collects the view model's booksFlow and forwards each book list to the screen model as a
 * BooksLoaded event carrying the given texts.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.explore.ExploreShowViewModelShared

internal suspend fun collectBooks(
    vm: ExploreShowViewModelShared,
    screenModel: ExploreShowScreenModel,
    emptyText: String,
    bottomLineText: String
) {
    // Suspends until booksFlow completes.
    vm.booksFlow.collect(
        ExploreShowBooksCollector(
            screenModel,
            vm,
            emptyText,
            bottomLineText
        )
    )
}
