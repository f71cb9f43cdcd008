/*
 * Picks the sort mode for a bookshelf group: a non-negative bookSort stored on the group wins,
 * otherwise the app-wide bookshelfSort applies.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.help.config.AppConfigProviders

internal suspend fun bookshelfSortForGroup(groupId: Long): Int {
    // A missing group, a null bookSort or a thrown lookup error all give -1; bookSort 2 returns 2.
    val groupSort = runCatching {
        AppDbProviders.get().bookGroupDao.getByID(groupId)?.bookSort ?: -1
    }.getOrDefault(-1)
    return if (groupSort >= 0) groupSort else AppConfigProviders.get().bookshelfSort
}
