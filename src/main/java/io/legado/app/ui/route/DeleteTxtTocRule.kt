/*
 * Suspending call that removes a TXT table-of-contents rule from the database through its DAO.
 */
package io.legado.app.ui.route

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.TxtTocRule

internal suspend fun deleteTxtTocRule(rule: TxtTocRule) {
    AppDbProviders.get().txtTocRuleDao.delete(rule)
}
