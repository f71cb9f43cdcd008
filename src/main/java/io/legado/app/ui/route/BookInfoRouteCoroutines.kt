/*
 * Runs the book-info screen's background work as a suspend block on a coroutine scope. It starts
 * three independent loaders (book details, group labels and table-of-contents state) and a
 * collector for navigation results sent back to this route entry. Each result key either updates
 * the screen model through dispatched UI events, changes the current book in place, pushes a
 * reader route, or pops this route. Database reads and writes run on the constructor's scope with
 * ioDispatcher, not on the scope passed to invoke.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.AppDbProviders
import io.legado.app.help.book.isAudio
import io.legado.app.help.book.isImage
import io.legado.app.help.book.isRss
import io.legado.app.help.book.isVideo
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.book.info.BookInfoUiEvent
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.RouteResultPayload
import io.legado.app.ui.root.toRouteRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements suspend (CoroutineScope) -> Unit, so an instance can be called
 * wherever such a receiver block is expected.
 */
internal class BookInfoRouteCoroutines(
    private val navigator: AppNavigator,
    private val screenModel: io.legado.app.ui.book.info.BookInfoScreenModel,
    private val book: io.legado.app.data.entities.Book,
    private val noGroupLabel: String,
    private val errorLoadTocLabel: String,
    private val isSearchBook: Boolean,
    private val bookSourceState: MutableState<io.legado.app.data.entities.BookSource?>,
    private val entry: RouteEntry,
    private val scope: kotlinx.coroutines.CoroutineScope
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each launch returns at once, so invoke does not wait for any loader or for the result
     * collector; all four run concurrently in the given scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch {
            LoadBookDetails(
                navigator = navigator,
                screenModel = screenModel,
                book = book
            )
        }
        scope.launch {
            LoadGroupLabels(
                navigator = navigator,
                screenModel = screenModel,
                book = book,
                noGroupLabel = noGroupLabel
            )
        }

        scope.launch {
            LoadTocState(
                screenModel = screenModel,
                book = book,
                errorLoadTocLabel = errorLoadTocLabel,
                isSearchBook = isSearchBook,
                bookSourceState = bookSourceState
            )
        }
        scope.launch {
            navigator.resultsFor(entry.id).collect { result ->
                when (result.key) {
                    "book_info_edit" -> {
                        // A missing or wrong payload type skips only this emission through
                        // return@collect; the collector keeps running.
                        val edited =
                            (result.payload as? RouteResultPayload.BookEdited)?.book
                                ?: return@collect
                        val title = screenModel.lastedTitleOf(edited)
                        screenModel.dispatch(
                            BookInfoUiEvent.ShowBook(edited, title)
                        )
                        // Dispatched after ShowBook, so the cover tick changes once the edited
                        // book is already in state.
                        screenModel.dispatch(BookInfoUiEvent.BumpCoverTick)
                    }

                    "book_source_edit" -> {
                        val edited =
                            (result.payload as? RouteResultPayload.BookSourceEdit)?.source
                                ?: return@collect
                        bookSourceState.value = edited
                        // Uses the book in the screen state when there is one, and otherwise the
                        // book the route was opened with.
                        val b = screenModel.state.value.book ?: book
                        // The book is changed in place, so its reference stays the same;
                        // BumpBookTick is the signal that the book changed, and it is sent only
                        // when the source name really differs.
                        if (b.originName != edited.bookSourceName) {
                            b.originName = edited.bookSourceName
                            screenModel.dispatch(BookInfoUiEvent.BumpBookTick)
                        }
                    }

                    "toc" -> {
                        val tocResult = result.payload as? RouteResultPayload.Toc
                        val b = screenModel.state.value.book ?: book
                        if (tocResult != null) {
                            // The chapter index and position are stored on b before the route is
                            // built and before the database write below, which reads them back
                            // from b.
                            b.durChapterIndex = tocResult.chapterIndex
                            b.durChapterPos = tocResult.chapterPos
                            // The first matching type wins, and any book that matches none of them
                            // opens in the plain Reader.
                            val target = when {
                                b.isAudio -> AppRoute.AudioPlay(b.toRouteRef())
                                b.isVideo -> AppRoute.VideoPlay(b.toRouteRef())
                                b.isImage -> AppRoute.MangaReader(b.toRouteRef())
                                b.isRss -> AppRoute.ReadRss(b.toRouteRef())
                                else -> AppRoute.Reader(b.toRouteRef())
                            }
                            // For a book not in the bookshelf, the chapter list already loaded
                            // here is handed over through IntentData.
                            if (!screenModel.state.value.inBookshelf) {
                                io.legado.app.help.IntentData.chapterList =
                                    screenModel.getLoadedChapterList()
                            }
                            // Uses the same "reader" key that the "reader" branch below handles.
                            navigator.push(target, "reader")
                            // Launched on the constructor's scope rather than the collector's
                            // scope.
                            this@BookInfoRouteCoroutines.scope.launch(ioDispatcher) {
                                AppDbProviders.get().bookDao.upDurChapter(
                                    b.bookUrl,
                                    b.durChapterIndex,
                                    b.durChapterPos
                                )
                            }
                        }
                    }

                    "reader" -> {
                        val b = screenModel.state.value.book ?: book
                        this@BookInfoRouteCoroutines.scope.launch(ioDispatcher) {
                            // The book may have been added or removed while the reader was open,
                            // so shelf membership is checked again; a null lookup means it is not
                            // on the shelf. The reader worked on a copy, so a shelf book is read
                            // back with the progress it saved; a change of source in the reader
                            // stored it under the new source's bookUrl, which the reader hands back.
                            val db = AppDbProviders.get()
                            val stored = db.bookDao.getBook((result.payload as? RouteResultPayload.BookEdited)?.book?.bookUrl ?: b.bookUrl)
                                ?: if (screenModel.state.value.inBookshelf) db.bookDao.getBook(b.name, b.author) else null
                            if (stored != null && stored.origin != b.origin) bookSourceState.value = db.bookSourceDao.getBookSource(stored.origin)
                            val inShelf = stored != null
                            screenModel.dispatch(
                                BookInfoUiEvent.UpdateBookshelf(
                                    inBookshelf = inShelf
                                )
                            )
                            stored?.let { screenModel.dispatch(BookInfoUiEvent.ShowBook(it, screenModel.lastedTitleOf(it))) }
                            // A null chapter title becomes an empty string, and groupName is
                            // passed as null.
                            val durTitle = (stored ?: b).durChapterTitle.orEmpty()
                            screenModel.dispatch(
                                BookInfoUiEvent.UpdateToc(
                                    durChapterTitle = durTitle,
                                    groupName = null
                                )
                            )
                        }
                        // When the reader reports a deletion, this route is popped and passes
                        // Deleted on to the route below it.
                        if (result.payload is RouteResultPayload.Deleted) {
                            navigator.pop(RouteResultPayload.Deleted)
                        }
                    }
                }
            }
        }
    }
}
