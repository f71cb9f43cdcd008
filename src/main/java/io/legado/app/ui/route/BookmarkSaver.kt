/*
 * Inserts one bookmark through the database DAO, discarding any exception the insert throws.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Bookmark

class BookmarkSaver(
    private val bookmark: Bookmark
) {
    suspend fun save() {
        runCatching { AppDbProviders.get().bookmarkDao.insert(bookmark) }
    }
}
