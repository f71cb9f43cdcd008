/*
 * Turns each error message from the flow into dialog state: it stores the message as the error
 * text and then opens the import dialog.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorStateCollector(
    private val importError: MutableState<String?>,
    private val showImportDialog: MutableState<Boolean>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        importError.value = value
        showImportDialog.value = true
    }
}
