/*
 * Saves the book entity, as the caller left it, through the book DAO.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book

internal suspend fun BookInfoRouteToggleCanUpdate(book: Book) {
    AppDbProviders.get().bookDao.update(book)
}
