/*
 * Starts loading an explore route by putting the screen into its loading state, then handing the
 * route's data to the shared view model.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.book.explore.ExploreShowUiEvent
import io.legado.app.ui.explore.ExploreShowViewModelShared
import io.legado.app.ui.root.AppRoute

internal fun loadExploreRoute(
    screenModel: ExploreShowScreenModel,
    appRoute: AppRoute,
    vm: ExploreShowViewModelShared
) {
    // StartLoad is dispatched before initData runs, and it is dispatched for every route.
    screenModel.dispatch(ExploreShowUiEvent.StartLoad)
    when (appRoute) {
        is AppRoute.ExploreShow -> vm.initData(appRoute.source, appRoute.title, appRoute.exploreUrl)
        is AppRoute.ExploreShowByUrl -> vm.initData(appRoute.title, appRoute.exploreUrl, appRoute.sourceUrl)
        else -> Unit
    }
}
