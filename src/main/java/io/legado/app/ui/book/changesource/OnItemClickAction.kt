/*
 * Binds one book to the UI actions, so a no-argument call forwards a click on it to onItemClick.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

private class OnItemClickAction(
    private val actions: ChangeChapterSourceUiActions,
    private val book: SearchBook,
) : () -> Unit {
    override fun invoke() = actions.onItemClick(book)
}
