/*
 * Saves a filter rule through SearchBookFilter, passing the isNew flag through unchanged.
 */
package io.legado.app.ui.book.filter

import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.help.source.SearchBookFilter

suspend fun saveSourceFilterRule(rule: SourceFilterRule, isNew: Boolean) {
    SearchBookFilter.save(rule, isNew)
}
