/*
 * Collects the "bookshelfRefresh" bus channel and raises configTick by one for each event.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.runtime.MutableIntState
import io.legado.app.utils.FlowBus

internal suspend fun collectBookshelfRefresh(configTick: MutableIntState) {
    FlowBus.with("bookshelfRefresh").collect(
        BookshelfRefreshConfigCollector<Any?>(configTick)
    )
}
