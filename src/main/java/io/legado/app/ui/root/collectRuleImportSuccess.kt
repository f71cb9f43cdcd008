/*
 * Turns each success count from the target's successState into import-dialog state, so this
 * suspends while that flow is collected.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.MutableState

internal suspend fun collectRuleImportSuccess(
    target: RuleImportTarget,
    strWrongFormat: String,
    importError: MutableState<String?>,
    showDialog: MutableState<Boolean>
) {
    target.successState.collect { count ->
        importError.value = if (count == 0) strWrongFormat else null
        showDialog.value = true
    }
}
