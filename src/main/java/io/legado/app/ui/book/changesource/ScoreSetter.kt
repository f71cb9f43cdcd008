/*
 * Binds a search result to its item actions so callers supply only the score to set for it.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

internal class ScoreSetter(
    private val itemActions: ChangeSourceItemActions,
    private val searchBook: SearchBook
) : (Int) -> Unit {
    override fun invoke(score: Int) {
        itemActions.setScore(searchBook, score)
    }
}
