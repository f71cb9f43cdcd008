/*
 * Raises the tick of every URL in an emitted list, so one batch event recomposes all listed rows;
 * a repeated URL counts twice, e.g. ["a","a"] adds 2 to "a".
 */
package io.legado.app.ui.route

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.flow.FlowCollector

internal class BookshelfManageUrlsCollector(
    private val bookTicks: SnapshotStateMap<String, Int>,
) : FlowCollector<List<String>> {
    override suspend fun emit(urls: List<String>) {
        urls.forEach { url ->
            bookTicks[url] = (bookTicks[url] ?: 0) + 1
        }
    }
}
