/*
 * Applies results returned from other routes to the reader screen, choosing the action by the
 * result's key string. Each branch checks that the payload has the expected subtype and otherwise
 * drops the result, and unknown keys are ignored. For book_info, a Deleted payload pops this
 * screen, Ok pops it passing Deleted back, and any other payload reloads content. Chapter content
 * replacement is handed to ChapterContentSaver in a separate coroutine.
 */
package io.legado.app.ui.route

import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.book.read.ReaderScreenModel
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.RouteResult
import io.legado.app.ui.root.RouteResultPayload

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouteResultCollector(
    private val screenModel: ReaderScreenModel,
    private val navigator: AppNavigator,
    private val scope: CoroutineScope
) : FlowCollector<RouteResult> {
    override suspend fun emit(result: RouteResult) {
        when (result.key) {
            "book_source_edit" -> {
                val data = result.payload as? RouteResultPayload.BookSourceEdit ?: return
                // A null source leaves the reader unchanged; otherwise the book source is updated
                // and the menu refreshed to match.
                val source = data.source ?: return
                screenModel.viewModel.upBookSource(source)
                screenModel.menuState.refresh()
            }
            "change_source" -> {
                val data = result.payload as? RouteResultPayload.ChangeSource ?: return
                screenModel.changeTo(data.source, data.book, data.toc)
            }
            "toc" -> {
                val data = result.payload as? RouteResultPayload.Toc ?: return
                screenModel.openChapter(data.chapterIndex, data.chapterPos)
            }
            "replace_edit" -> screenModel.viewModel.replaceRuleChanged()
            "search_content" -> {
                val data = result.payload as? RouteResultPayload.SearchContent ?: return
                // getOrNull guards the index: with two results and index 2 the item is null and
                // the result is dropped.
                val item = data.searchResults.getOrNull(data.searchResultIndex) ?: return
                // Query, list and index are stored before onSearchContentResult is called, so the
                // screen model already holds the full search state when it handles the item.
                screenModel.searchContentQuery = item.query
                screenModel.searchResultList = data.searchResults
                screenModel.searchResultIndex = data.searchResultIndex
                screenModel.onSearchContentResult(item)
            }
            "change_chapter_source" -> {
                val data = result.payload as? RouteResultPayload.ChangeChapterContent ?: return
                // Without a current book there is nothing to save against.
                val book = screenModel.currentBook ?: return
                // Fall back to loading the current chapter from the database
                val chapter = screenModel.currentChapter
                    ?: withContext(ioDispatcher) { ChapterLoader(book, screenModel).load() }
                    ?: return
                // Launched in scope so emit returns without waiting for the storage write and
                // refresh.
                scope.launch { ChapterContentSaver(screenModel, book, chapter, data).save() }
            }
            "book_info" -> when (result.payload) {
                is RouteResultPayload.Deleted -> navigator.pop()
                is RouteResultPayload.Ok -> navigator.pop(RouteResultPayload.Deleted)
                else -> screenModel.viewModel.loadOrUpContent()
            }
        }
    }
}
