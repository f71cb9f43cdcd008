/*
 * Assigns each emitted Boolean to changingSource without comparing first, so every
 * emission writes, even a repeated value.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class BookshelfManageBooleanCollector(
    private val changingSource: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(running: Boolean) {
        changingSource.value = running
    }
}
