/*
 * Mirrors the target's errorState into the import dialog, storing each error message and then
 * opening the dialog.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.MutableState

internal suspend fun collectRuleImportError(
    target: RuleImportTarget,
    importError: MutableState<String?>,
    showDialog: MutableState<Boolean>
) {
    target.errorState.collect { err ->
        importError.value = err
        showDialog.value = true
    }
}
