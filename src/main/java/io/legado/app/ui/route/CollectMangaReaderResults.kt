/*
 * Listens for results sent back to the manga reader's route entry and turns them into screen model
 * events or navigation. A change_source result carrying a ChangeSource payload switches the
 * reader's source, book and table of contents; any other payload is ignored. A book_info result
 * with Deleted pops the reader, Ok pops it while passing Deleted back, and anything else reloads
 * the content.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.manga.MangaReaderScreenModel
import io.legado.app.ui.book.manga.MangaReaderUiEvent
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.RouteResultPayload

internal suspend fun collectMangaReaderResults(
    navigator: AppNavigator,
    routeEntry: RouteEntry,
    screenModel: MangaReaderScreenModel,
) {
    // Result keys other than the two handled fall through the when and are dropped.
    navigator.resultsFor(routeEntry.id).collect { result ->
        when (result.key) {
            "change_source" -> (result.payload as? RouteResultPayload.ChangeSource)?.let { payload ->
                screenModel.dispatch(
                    MangaReaderUiEvent.ChangeSource(
                        payload.source,
                        payload.book,
                        payload.toc,
                    )
                )
            }

            "book_info" -> when (result.payload) {
                is RouteResultPayload.Deleted -> navigator.pop()
                is RouteResultPayload.Ok -> navigator.pop(
                    RouteResultPayload.Deleted
                )

                else -> screenModel.loadOrUpContent()
            }
        }
    }
}
