/*
 * Collects upStarFlow into IsFavoriteChanged events and skips null values, suspending until the
 * flow completes.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.explore.ExploreShowViewModelShared

internal suspend fun collectUpStar(
    vm: ExploreShowViewModelShared,
    screenModel: ExploreShowScreenModel
) {
    vm.upStarFlow.collect(ExploreShowFavoriteCollector(screenModel))
}
