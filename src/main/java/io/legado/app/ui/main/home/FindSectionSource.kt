/*
 * Looks up a home section's book source by its sourceUrl, giving null when the DAO returns none.
 */
package io.legado.app.ui.main.home

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.HomeSection

private suspend fun findSectionSource(section: HomeSection): BookSource? {
    return AppDbProviders.get().bookSourceDao.getBookSource(section.sourceUrl)
}
