/*
 * Starts two child coroutines in the given scope, one collecting import successes and one
 * collecting errors. Both write into the same importError and showImportDialog states.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.ui.association.ImportBookSourceViewModelShared
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.collectImportStates(
        importViewModel: ImportBookSourceViewModelShared,
        strWrongFormat: String,
        importError: MutableState<String?>,
        showImportDialog: MutableState<Boolean>,
    ) {
        // Separate launches let both flows be collected at once. A single sequential collect would
        // not reach the second flow until the first completed.
        launch {
            importViewModel.successState.collect(ImportCountCollector(strWrongFormat, importError, showImportDialog))
        }
        launch {
            importViewModel.errorState.collect(ImportErrorCollector(importError, showImportDialog))
        }
    }
