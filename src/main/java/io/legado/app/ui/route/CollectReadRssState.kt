/*
 * Sends every emission of the shared state flow to the screen model, suspending while collection
 * runs.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.rss.ReadRssScreenModel
import io.legado.app.ui.rss.ReadRssViewModelShared

internal suspend fun collectReadRssState(
    shared: ReadRssViewModelShared,
    screenModel: ReadRssScreenModel,
) {
    shared.state.collect(ReadRssStateCollector(screenModel))
}
