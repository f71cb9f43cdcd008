/*
 * A no-argument handler bound to one search result that passes it to the item actions' onBottom.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

internal class BottomAction(
    private val itemActions: ChangeSourceItemActions,
    private val searchBook: SearchBook
) : () -> Unit {
    override fun invoke() = itemActions.onBottom(searchBook)
}
