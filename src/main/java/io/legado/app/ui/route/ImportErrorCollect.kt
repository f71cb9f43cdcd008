/*
 * Forwards every error-state value from the view model to an ErrorStateCollector, which writes
 * into the same error text and dialog-visibility states.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.ui.association.ImportReplaceRuleViewModelShared

internal class ImportErrorCollect(
    private val vm: ImportReplaceRuleViewModelShared,
    private val importError: MutableState<String?>,
    private val showImportDialog: MutableState<Boolean>
) {
    // Collects until the surrounding scope is cancelled; a SharedFlow never completes.
    suspend fun run(): Nothing = vm.errorState.collect(
        ErrorStateCollector(importError, showImportDialog)
    )
}
