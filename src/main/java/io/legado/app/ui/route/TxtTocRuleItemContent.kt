/*
 * Renders one row of the TXT TOC rule picker from a lazy-list index and wires its select, edit,
 * open and delete callbacks. The selection and the rule awaiting deletion live in MutableState
 * holders owned by the caller, and those callbacks write to them.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import io.legado.app.data.entities.TxtTocRule
import io.legado.app.ui.root.AppNavigator

import kotlinx.coroutines.CoroutineScope

// Lazy item content for the TXT TOC rule picker.
internal class TxtTocRuleItemContent(
    private val items: List<TxtTocRule>,
    private val scope: CoroutineScope,
    private val navigator: AppNavigator,
    private val selectedName: MutableState<String?>,
    private val pendingDelete: MutableState<TxtTocRule?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must match items.size.
        val rule = items[index]
        // A row is selected when its name matches. The remember keys rebuild each action only when
        // the values it captures change.
        TxtTocRuleDialogItem(
            rule = rule,
            selected = rule.name == selectedName.value,
            onSelect = remember(rule) { SelectTocRuleAction(rule, selectedName) },
            onToggleEnabled = remember(rule, scope) { TxtTocRuleEnableToggle(rule, scope) },
            onOpen = remember(navigator, rule) { TxtTocRuleEditAction(navigator, rule) },
            onDelete = remember(rule) { TxtTocRuleDeleteRequest(rule, pendingDelete) },
        )
    }
}
