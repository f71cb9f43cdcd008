/*
 * Handles a result returned from another route. If the result carries a saved book source, the
 * explore screen model gets an OnBookSourceSaved event. Any other result sends an empty string on
 * the refreshExplore bus.
 */
package io.legado.app.ui.route

import io.legado.app.ui.main.explore.ExploreScreenModel
import io.legado.app.ui.main.explore.ExploreUiEvent
import io.legado.app.ui.root.RouteResult
import io.legado.app.ui.root.RouteResultPayload
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.flow.FlowCollector

internal class ExploreResultCollector(
    private val screenModel: ExploreScreenModel,
) : FlowCollector<RouteResult> {
    override suspend fun emit(value: RouteResult) {
        val payload = value.payload
        val saved = (payload as? RouteResultPayload.BookSourceEdit)?.source
        if (saved != null) screenModel.dispatch(ExploreUiEvent.OnBookSourceSaved(saved))
        else FlowBus.with<String>("refreshExplore").tryEmit("")
    }
}
