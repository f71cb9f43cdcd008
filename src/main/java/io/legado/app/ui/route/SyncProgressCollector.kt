/*
 * Copies each emitted BookProgress into a Compose MutableState, so readers of that state always
 * see the latest progress.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.BookProgress
import kotlinx.coroutines.flow.FlowCollector

class SyncProgressCollector(
    private val syncProgress: MutableState<BookProgress?>
) : FlowCollector<BookProgress> {
    override suspend fun emit(progress: BookProgress) {
        syncProgress.value = progress
    }
}
