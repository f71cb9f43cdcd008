/*
 * Hands a SourceFilterRule to SearchBookFilter.save, with isNew telling it whether the rule is
 * new.
 */
package io.legado.app.ui.root

import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.help.source.SearchBookFilter

internal suspend fun saveSourceFilterRule(saved: SourceFilterRule, isNew: Boolean) {
    SearchBookFilter.save(saved, isNew)
}
