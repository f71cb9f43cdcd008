/*
 * Starts a manga reader screen model by sending it an Init event for a book.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.ui.book.manga.MangaReaderScreenModel
import io.legado.app.ui.book.manga.MangaReaderUiEvent
import io.legado.app.ui.root.AppRoute

internal fun dispatchMangaReaderInit(
    screenModel: MangaReaderScreenModel,
    book: Book,
    route: AppRoute.MangaReader,
) {
    // The route supplies the starting chapter index and position passed along with the book.
    screenModel.dispatch(MangaReaderUiEvent.Init(book, route.chapterIndex, route.chapterPos))
}
