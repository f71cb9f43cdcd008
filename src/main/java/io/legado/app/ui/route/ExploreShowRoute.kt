/*
 * The books of one explore URL (AppRoute.ExploreShow or ExploreShowByUrl): paging, options, the pin,
 * login; a tap opens the book's info, a long press puts it on the shelf.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import io.legado.app.data.entities.SearchBook
import io.legado.app.data.entities.SourceUiRequest
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.book.explore.ExploreShowScreen
import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.book.explore.ExploreShowUiActions
import io.legado.app.ui.book.explore.ExploreShowUiEvent
import io.legado.app.ui.bookshelf.localBookCoverSlot
import io.legado.app.ui.bookshelf.toCoverBook
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.NavOptions
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.toRouteRef
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.launch

/**
 * Kept apart from ExploreShowUiActions so that one remembered actions object can serve both the
 * screen and ExploreShowOptionChanged; its implementation below restarts loading from the first
 * page and scrolls the grid back to the top.
 */
internal interface ExploreShowActions {
    fun onExploreOptionChanged()
}

@Composable
fun ExploreShowRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The model lives in screenModelStore under this entry, so it outlives recomposition. The cast
    // assumes the factory returns an ExploreShowScreenModel and throws if it returns anything
    // else.
    val model = screenModelStore.getOrCreate(entry, ExploreShowScreenModelFactory()) as ExploreShowScreenModel
    val vm = model.vm
    val state by model.state.collectAsState()
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // The effect is keyed on the model. The booted flag makes the title dispatch and the first
    // load run once per model even if the effect starts again. The collectors are relaunched on
    // every start because they are children of this effect and are cancelled with it.
    LaunchedEffect(model) {
        if (!model.booted) {
            model.booted = true
            // Only the two explore route types carry a title; any other route type sets none and
            // goes straight to loading.
            when (val r = entry.route) {
                is AppRoute.ExploreShow -> dispatchTitleChanged(model, r.title)
                is AppRoute.ExploreShowByUrl -> dispatchTitleChanged(model, r.title)
                else -> Unit
            }
            loadExploreRoute(model, entry.route, vm)
        }
        // Each collector runs in its own child coroutine, so all six listen at the same time. The
        // two texts are what collectBooks receives for the empty case and for the end of the list.
        launch { collectBooks(vm, model, "Nothing here", "No more books") }
        launch { collectErrors(vm, model, "Loading failed") }
        launch { collectOptionsReady(vm, model) }
        launch { collectSourceReady(vm, model) }
        launch { collectUpAdapter(vm, model) }
        launch { collectUpStar(vm, model) }
    }
    // The object is remembered per model, so ExploreShowScreen gets the same actions instance on
    // every recomposition.
    val actions = remember(model) {
        object : ExploreShowUiActions, ExploreShowActions {
            override fun isInBookshelf(book: SearchBook) = vm.isInBookshelf(book)
            /**
             * A long press adds the book to the shelf in a coroutine, and the toast appears only
             * after addToShelf returns. A normal tap pushes the book's info page and passes
             * pageToken through NavOptions.
             */
            override fun onBookClick(book: SearchBook, longPress: Boolean, pageToken: String?) {
                if (longPress) scope.launch {
                    vm.addToShelf(book)
                    Toasters.get().toast("${book.name}: added to the bookshelf")
                } else navigator.push(AppRoute.BookInfo(book.toCoverBook(false).toRouteRef()), options = NavOptions(pageToken))
            }
            override fun onScrollToBottom() {
                // This guard blocks a second request while the footer is loading or when there is
                // no next page. Without it, repeated bottom-of-list events would start duplicate
                // page loads. StartLoad is dispatched before explore() so the footer shows loading
                // first.
                if (vm.hasNextPage && !model.state.value.footerLoading) {
                    model.dispatch(ExploreShowUiEvent.StartLoad)
                    vm.explore()
                }
            }
            /**
             * The list is replaced from page one, so the grid is scrolled to item 0 instead of
             * staying at the old position.
             */
            override fun onExploreOptionChanged() {
                model.dispatch(ExploreShowUiEvent.StartLoad)
                vm.reload()
                scope.launch { gridState.scrollToItem(0) }
            }
        }
    }
    // The cover slot comes from the composition local. The lambda below remembers the converted
    // cover book keyed on book and inShelf, so toCoverBook runs again only when one of those
    // changes.
    val cover = localBookCoverSlot.current
    ExploreShowScreen(
        state, vm.options, gridState, actions,
        { book, inShelf, isVideo, modifier -> cover(remember(book, inShelf) { book.toCoverBook(inShelf) }, modifier, isVideo, 0) },
        onBack = { navigator.pop() },
        onToggleFavorite = { vm.toggleFavorite() },
        onLogin = { vm.bookSource?.let { FlowBus.with<Any>("sourceUiRequest").tryEmit(SourceUiRequest.Login(it)) } },
        onOptionChanged = ExploreShowOptionChanged(actions),
    )
}
