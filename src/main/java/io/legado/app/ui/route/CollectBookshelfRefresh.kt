/*
 * Suspends while the bookshelfRefresh FlowBus stream is collected, passing each emission to
 * BookshelfRefreshCollector so the tick advances.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableIntState
import io.legado.app.utils.FlowBus

/**
 * Ticks [coverConfigTick] on every `bookshelfRefresh` FlowBus emission.
 */
internal suspend fun collectBookshelfRefresh(coverConfigTick: MutableIntState) {
    FlowBus.with<Any>("bookshelfRefresh").collect(BookshelfRefreshCollector(coverConfigTick))
}
