/*
 * Collects optionsReadyFlow and dispatches one OptionsVersionBump per emission, suspending until
 * the flow completes.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.explore.ExploreShowViewModelShared

internal suspend fun collectOptionsReady(
    vm: ExploreShowViewModelShared,
    screenModel: ExploreShowScreenModel
) {
    vm.optionsReadyFlow.collect(ExploreShowOptionsCollector(screenModel))
}
