/*
 * Resets the reader menu state whenever the reader reports an action bar change.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReaderScreenModel

internal suspend fun collectActionBarChange(screenModel: ReaderScreenModel) {
    ReadBookEvents.actionBarChange.collect {
        screenModel.menuState.reset()
    }
}
