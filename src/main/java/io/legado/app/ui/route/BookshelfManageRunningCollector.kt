/*
 * Keeps download state in step with cache events: each emission first refreshes the shared running
 * flag, then a non-empty String payload bumps that book's tick so rows reading it recompose.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.legado.app.model.CacheBookShared
import kotlinx.coroutines.flow.FlowCollector

internal class BookshelfManageRunningCollector(
    private val bookTicks: SnapshotStateMap<String, Int>,
    private val downloadRunning: MutableState<Boolean>,
) : FlowCollector<Any> {
    override suspend fun emit(payload: Any) {
        // 下载运行状态变化
        val v = CacheBookShared.isRun()
        // Written only on change, so an unchanged flag leaves readers untouched.
        if (v != downloadRunning.value) {
            downloadRunning.value = v
        }
        // 书籍下载状态变化 → 通知对应行重组
        val bookUrl = payload as? String ?: return
        if (bookUrl.isEmpty()) return
        bookTicks[bookUrl] = (bookTicks[bookUrl] ?: 0) + 1
    }
}
