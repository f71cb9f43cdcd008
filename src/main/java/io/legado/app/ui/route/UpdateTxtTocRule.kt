/*
 * Suspending call that saves changes to an existing TXT table-of-contents rule through the
 * database DAO.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.TxtTocRule

internal suspend fun updateTxtTocRule(rule: TxtTocRule) {
    AppDbProviders.get().txtTocRuleDao.update(rule)
}
