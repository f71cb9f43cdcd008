/*
 * Reports an import failure by storing its message in importError and opening the import dialog to
 * show it.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ImportErrorCollector(
private val importError: MutableState<String?>,
    private val showImportDialog: MutableState<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(err: String) {
        importError.value = err
        showImportDialog.value = true
    }
}
