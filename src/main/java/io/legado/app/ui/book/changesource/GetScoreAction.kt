/*
 * Binds one book to the item actions, so a no-argument call returns that book's score from
 * getScore.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

internal class GetScoreAction(
    private val itemActions: ChangeChapterSourceItemActions,
    private val book: SearchBook,
) : () -> Int {
    override fun invoke() = itemActions.getScore(book)
}
