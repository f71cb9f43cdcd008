/*
 * Refreshes the reader menu state on every menu refresh event from the reader.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReaderScreenModel

internal suspend fun collectMenuRefresh(screenModel: ReaderScreenModel) {
    ReadBookEvents.menuRefresh.collect {
        screenModel.menuState.refresh()
    }
}
