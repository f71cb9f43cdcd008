/*
 * A no-argument handler bound to one search result that passes it to the item actions' onDelete.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

internal class DeleteAction(
    private val itemActions: ChangeSourceItemActions,
    private val searchBook: SearchBook
) : () -> Unit {
    override fun invoke() = itemActions.onDelete(searchBook)
}
