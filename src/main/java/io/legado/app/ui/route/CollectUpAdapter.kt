/*
 * Collects upAdapterFlow and dispatches one BookshelfVersionBump per emission, suspending until
 * the flow completes.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.explore.ExploreShowViewModelShared

internal suspend fun collectUpAdapter(
    vm: ExploreShowViewModelShared,
    screenModel: ExploreShowScreenModel
) {
    vm.upAdapterFlow.collect(ExploreShowBookshelfVersionCollector(screenModel))
}
