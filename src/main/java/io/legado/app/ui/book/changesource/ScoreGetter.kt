/*
 * Wraps one search result and its item actions as a no-argument function that reads that result's
 * score.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

internal class ScoreGetter(
    private val itemActions: ChangeSourceItemActions,
    private val searchBook: SearchBook
) : () -> Int {
    override fun invoke(): Int = itemActions.getScore(searchBook)
}
