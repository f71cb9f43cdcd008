/*
 * Delete action that only marks the rule as pending in shared state and removes nothing itself.
 * deleteTxtTocRule does the database removal.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.TxtTocRule

internal class TxtTocRuleDeleteRequest(
    private val rule: TxtTocRule,
    private val pendingDelete: MutableState<TxtTocRule?>
) : () -> Unit {
    override fun invoke() {
pendingDelete.value = rule
    }
}
