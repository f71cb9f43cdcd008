/*
 * Looks up a DictRule by its name through the app database's dictRuleDao, returning a nullable
 * result.
 */
package io.legado.app.ui.root

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.DictRule

internal suspend fun loadDictRuleByName(name: String): DictRule? {
    return AppDbProviders.get().dictRuleDao.getByName(name)
}
