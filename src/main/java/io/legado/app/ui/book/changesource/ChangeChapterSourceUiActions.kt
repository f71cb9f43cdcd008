/*
 * Callbacks the screen calls on user actions; the filter key and the clicked book may be null.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

interface ChangeChapterSourceUiActions {
    fun onBack()
    fun onStartStop()
    fun onScreen(key: String?)
    fun onSearchModeChange(enabled: Boolean)
    fun onItemClick(book: SearchBook?)
}
