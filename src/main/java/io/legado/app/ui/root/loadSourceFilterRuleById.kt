/*
 * Finds a SourceFilterRule by its string id through the app database's sourceFilterRuleDao.
 */
package io.legado.app.ui.root

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.SourceFilterRule

internal suspend fun loadSourceFilterRuleById(id: String): SourceFilterRule? {
    return AppDbProviders.get().sourceFilterRuleDao.findById(id)
}
