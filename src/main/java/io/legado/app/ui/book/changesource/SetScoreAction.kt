/*
 * Binds one book to the item actions, so calling with a score passes that book and the score to
 * setScore.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

internal class SetScoreAction(
    private val itemActions: ChangeChapterSourceItemActions,
    private val book: SearchBook,
) : (Int) -> Unit {
    override fun invoke(score: Int) {
        itemActions.setScore(book, score)
    }
}
