/*
 * Binds a search result to the UI actions as a no-argument click handler that calls onItemClick.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

internal class ItemClickAction(
    private val actions: ChangeSourceUiActions,
    private val searchBook: SearchBook
) : () -> Unit {
    override fun invoke() = actions.onItemClick(searchBook)
}
