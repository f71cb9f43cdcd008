/*
 * Removes a source filter rule by handing it straight to SearchBookFilter's delete.
 */
package io.legado.app.ui.book.filter

import io.legado.app.data.entities.SourceFilterRule
import io.legado.app.help.source.SearchBookFilter

suspend fun deleteSourceFilterRule(rule: SourceFilterRule) {
    SearchBookFilter.delete(rule)
}
