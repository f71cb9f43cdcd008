/*
 * Looks up a book source by origin in the app database and returns the nullable result unchanged.
 */
package io.legado.app.ui.root

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource

internal suspend fun loadPhotoSource(sourceOrigin: String): BookSource? {
    return AppDbProviders.get().bookSourceDao.getBookSource(sourceOrigin)
}
