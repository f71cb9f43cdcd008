/*
 * Saves an edited filter rule through SearchBookFilter, always passing false as the new-rule flag.
 */
package io.legado.app.ui.book.filter

import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.help.source.SearchBookFilter

suspend fun saveExistingSourceFilterRule(item: SourceFilterRule) {
    SearchBookFilter.save(item, false)
}
