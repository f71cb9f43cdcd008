/*
 * Takes each count of imported rules and opens the import dialog, setting an error only when the
 * count is zero.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ReplaceRuleImportCollector(
    private val strWrongFormat: String,
    private val importError: MutableState<String?>,
    private val showImportDialog: MutableState<Boolean>,
) : FlowCollector<Int> {
    // A count of zero parsed rules is reported as a format error
    override suspend fun emit(value: Int) {
        importError.value = if (value == 0) strWrongFormat else null
        // The dialog opens for every count: 3 clears the error, 0 shows the wrong-format text.
        showImportDialog.value = true
    }
}
