/*
 * Starts both import-state collectors in the given coroutine scope and hands both the same error
 * text and dialog flag, so either outcome updates one dialog.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.ui.association.ImportReplaceRuleViewModelShared
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ImportStateCollectors(
    private val vm: ImportReplaceRuleViewModelShared,
    private val strWrongFormat: String,
    private val importError: MutableState<String?>,
    private val showImportDialog: MutableState<Boolean>
) {
    // Success and error states are collected concurrently in separate child jobs.
    fun launch(scope: CoroutineScope) {
        // Launch returns at once and both jobs stay alive until the scope ends, so each call adds
        // another pair of collectors.
        scope.launch { ImportSuccessCollect(vm, strWrongFormat, importError, showImportDialog).run() }
        scope.launch { ImportErrorCollect(vm, importError, showImportDialog).run() }
    }
}
