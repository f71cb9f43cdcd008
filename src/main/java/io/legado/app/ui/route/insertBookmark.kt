/*
 * Saves a bookmark through the shared database's bookmark DAO, suspending until done.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Bookmark

private suspend fun insertBookmark(updated: Bookmark) {
    AppDbProviders.get().bookmarkDao.insert(updated)
}
