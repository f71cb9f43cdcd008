/*
 * Copies each emitted list of TXT table-of-contents rules into Compose state and picks the
 * starting selection from the book's current rule.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.TxtTocRule
import kotlinx.coroutines.flow.FlowCollector

internal class TxtTocRuleListCollector(
    private val selectedName: MutableState<String?>,
    private val book: Book,
    private val tocRules: MutableState<List<TxtTocRule>>
) : FlowCollector<List<TxtTocRule>> {
    override suspend fun emit(rules: List<TxtTocRule>) {
        // A selection is chosen only while the value is still null, so later emissions keep what
        // the user picked.
        if (selectedName.value == null) {
            // The match compares rule text with book.tocUrl. When nothing matches, this stores an
            // empty string, which is non-null and so stops further defaulting.
            selectedName.value = rules.firstOrNull { it.rule == book.tocUrl }?.name ?: ""
        }
        tocRules.value = rules
    }
}
