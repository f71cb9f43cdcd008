/*
 * Opens a pinned explore category by fetching its source on the IO dispatcher, then pushing the
 * explore screen with the pin's category name and URL.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.PinnedExplore
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute

import kotlinx.coroutines.withContext

internal suspend fun openPinned(navigator: AppNavigator, pin: PinnedExplore) {
    val source = withContext(ioDispatcher) { AppDbProviders.get().bookSourceDao.getBookSource(pin.sourceUrl) }
    if (source != null) {
        navigator.push(AppRoute.ExploreShow(source, pin.categoryName, pin.categoryUrl))
    } else {
                // No source matches the pin's URL, so nothing is pushed.
                Toasters.get().toast("Source not found")
    }
}
