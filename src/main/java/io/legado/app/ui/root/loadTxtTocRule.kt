/*
 * Loads a TxtTocRule by its numeric id from the app database's txtTocRuleDao.
 */
package io.legado.app.ui.root

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.TxtTocRule

internal suspend fun loadTxtTocRule(id: Long): TxtTocRule? {
    return AppDbProviders.get().txtTocRuleDao.get(id)
}
