/*
 * Forwards every success-state value from the view model to a ReplaceRuleImportCollector, which is
 * given the wrong-format message plus the shared error text and dialog-visibility states.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.ui.association.ImportReplaceRuleViewModelShared

internal class ImportSuccessCollect(
    private val vm: ImportReplaceRuleViewModelShared,
    private val strWrongFormat: String,
    private val importError: MutableState<String?>,
    private val showImportDialog: MutableState<Boolean>
) {
    // Collects until the surrounding scope is cancelled; a SharedFlow never completes.
    suspend fun run(): Nothing = vm.successState.collect(
        ReplaceRuleImportCollector(strWrongFormat, importError, showImportDialog)
    )
}
