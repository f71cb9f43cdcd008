/*
 * Collects sourceReadyFlow so that each emission refreshes the explore style and login
 * availability on the screen model.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.explore.ExploreShowViewModelShared

internal suspend fun collectSourceReady(
    vm: ExploreShowViewModelShared,
    screenModel: ExploreShowScreenModel
) {
    vm.sourceReadyFlow.collect(ExploreShowStyleCollector(screenModel, vm))
}
