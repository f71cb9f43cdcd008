/*
 * Saves a TXT table-of-contents rule by inserting it through the shared database's DAO.
 */
package io.legado.app.ui.root

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.TxtTocRule

internal suspend fun saveTxtTocRule(saved: TxtTocRule) {
    AppDbProviders.get().txtTocRuleDao.insert(saved)
}
