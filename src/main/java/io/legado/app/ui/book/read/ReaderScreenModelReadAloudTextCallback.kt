/*
 * Starts read-aloud from a page selection position through readAloudFromSelection.
 */
package io.legado.app.ui.book.read

import io.legado.app.ui.book.read.page.PageSelPos

internal suspend fun ReaderScreenModel.readAloudFromPos(start: PageSelPos) {
    readAloudFromSelection(start)
}
