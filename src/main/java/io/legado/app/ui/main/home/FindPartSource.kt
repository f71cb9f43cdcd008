/*
 * Looks up the book source for a BookSourceLabel by its url, possibly null.
 */
package io.legado.app.ui.main.home

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource

internal suspend fun findPartSource(part: BookSourceLabel): BookSource? {
    return AppDbProviders.get().bookSourceDao.getBookSource(part.url)
}
