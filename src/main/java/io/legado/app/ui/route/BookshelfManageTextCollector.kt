/*
 * Assigns each emitted String to changeSourceText as is; the latest emission wins,
 * and equal strings are still written.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class BookshelfManageTextCollector(
    private val changeSourceText: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(text: String) {
        changeSourceText.value = text
    }
}
