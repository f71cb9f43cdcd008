/*
 * A no-argument handler bound to one search result that passes it to the item actions' onEdit.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

internal class EditAction(
    private val itemActions: ChangeSourceItemActions,
    private val searchBook: SearchBook
) : () -> Unit {
    override fun invoke() = itemActions.onEdit(searchBook)
}
