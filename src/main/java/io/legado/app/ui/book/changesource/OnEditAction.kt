/*
 * Binds one book to the item actions, so a no-argument call passes that book to onEdit.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

internal class OnEditAction(
    private val itemActions: ChangeChapterSourceItemActions,
    private val book: SearchBook,
) : () -> Unit {
    override fun invoke() = itemActions.onEdit(book)
}
