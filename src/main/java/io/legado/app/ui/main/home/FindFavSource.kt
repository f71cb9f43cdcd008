/*
 * Resolves a pinned explore's book source from its sourceUrl, returning null when none matches.
 */
package io.legado.app.ui.main.home

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.PinnedExplore

internal suspend fun findFavSource(fav: PinnedExplore): BookSource? {
    return AppDbProviders.get().bookSourceDao.getBookSource(fav.sourceUrl)
}
