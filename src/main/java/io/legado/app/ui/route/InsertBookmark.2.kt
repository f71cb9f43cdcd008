/*
 * Inserts the given bookmark into the database through the app's bookmark DAO.
 */
package io.legado.app.ui.route

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Bookmark

/**
 * 保存书签。
 */
internal suspend fun insertBookmark(updated: Bookmark) {
    // Errors are logged but not rethrown, so callers get no failure signal.
    runCatching {
        AppDbProviders.get().bookmarkDao.insert(updated)
    }.onFailure { error ->
        AppLog.put("保存书签出错\n${error.message}", error)
    }
}
