/*
 * Refreshes the reader menu's seek bar each time a seek bar change event arrives.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReaderScreenModel

internal suspend fun collectSeekBarChange(screenModel: ReaderScreenModel) {
    ReadBookEvents.seekBarChange.collect {
        screenModel.menuState.upSeekBar()
    }
}
