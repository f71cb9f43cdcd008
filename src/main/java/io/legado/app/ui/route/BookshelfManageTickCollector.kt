/*
 * Counts events per book: each non-empty String payload raises that URL's tick by one, starting
 * from 0, so the first event stores 1; other payloads are ignored.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.flow.FlowCollector

internal class BookshelfManageTickCollector(
    private val bookTicks: SnapshotStateMap<String, Int>,
) : FlowCollector<Any> {
    override suspend fun emit(payload: Any) {
        val bookUrl = payload as? String ?: return
        if (bookUrl.isEmpty()) return
        bookTicks[bookUrl] = (bookTicks[bookUrl] ?: 0) + 1
    }
}
