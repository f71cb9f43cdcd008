/*
 * Handles the star action chosen from the menu by passing all of the route's state through,
 * unchanged, to the shared star-toggling routine.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.help.RssToolbarActions
import io.legado.app.ui.book.rss.ReadRssScreenModel
import io.legado.app.ui.root.AppNavigator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

private suspend fun toggleStarFromMenu(
    scope: CoroutineScope,
    inShelfDelegate: MutableState<Boolean>,
    showDeleteConfirmDelegate: MutableState<Boolean>,
    book: Book,
    rssActions: Ref.ObjectRef<RssToolbarActions>,
    navigator: AppNavigator,
    screenModel: ReadRssScreenModel,
    sourceDelegate: MutableState<BookSource>,
) =
    run {
        // The menu path always passes confirmRemoveFromShelf as false. The mutable states and the
        // toolbar-actions ref are passed by reference, so any changes the routine makes are seen
        // by the caller.
        readRssRouteToggleStar(
            scope = scope,
            inShelfDelegate = inShelfDelegate,
            showDeleteConfirmDelegate = showDeleteConfirmDelegate,
            book = book,
            rssActions = rssActions,
            navigator = navigator,
            screenModel = screenModel,
            sourceDelegate = sourceDelegate,
            confirmRemoveFromShelf = false,
        )
    }
