/*
 * Resolves a home section's source URL through the DAO on the caller's dispatcher, returning null
 * when none matches.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.HomeSection

// Looks up the book source that a home section points to.
internal suspend fun homeBookSource(section: HomeSection): BookSource? {
    return AppDbProviders.get().bookSourceDao.getBookSource(section.sourceUrl)
}
