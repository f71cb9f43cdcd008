/*
 * Turns an import success count into dialog state. A zero count shows the wrong-format message,
 * and any other count clears the error.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ImportCountCollector(
    private val strWrongFormat: String,
    private val importError: MutableState<String?>,
    private val showImportDialog: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(count: Int) {
        importError.value = if (count == 0) strWrongFormat else null
        // The dialog opens in both cases.
        showImportDialog.value = true
    }
}
