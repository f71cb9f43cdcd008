/*
 * Reacts to each source-ready signal by dispatching two events, in order: the view model's current
 * explore style, then whether the book source supports login.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.explore.ExploreShowScreenModel
import io.legado.app.ui.book.explore.ExploreShowUiEvent
import io.legado.app.ui.explore.ExploreShowViewModelShared
import kotlinx.coroutines.flow.FlowCollector

internal class ExploreShowStyleCollector(
    private val screenModel: ExploreShowScreenModel,
    private val vm: ExploreShowViewModelShared
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        screenModel.dispatch(ExploreShowUiEvent.ExploreStyleChanged(vm.exploreStyle))
        // With no book source loaded, login is reported as unavailable.
        screenModel.dispatch(ExploreShowUiEvent.LoginAvailabilityChanged(vm.bookSource?.hasLogin() ?: false))
    }
}
