/*
 * Collects the view model's errorFlow and turns each message into an ErrorLoaded event, suspending
 * until the flow completes.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.explore.ExploreShowViewModelShared

internal suspend fun collectErrors(
    vm: ExploreShowViewModelShared,
    screenModel: ExploreShowScreenModel,
    errorLoadText: String
) {
    vm.errorFlow.collect(ExploreShowErrorCollector(screenModel, errorLoadText))
}
