/*
 * Turns each non-null chapter snapshot into a read-aloud chapter update. Availability comes from
 * the page count, and the error text comes from a leading message page.
 */
package io.legado.app.ui.book.read

import io.legado.app.ui.book.read.page.entities.TextChapterShared
import kotlinx.coroutines.flow.FlowCollector

internal class ReadAloudOwnerNotNullCollector<T>(
    private val collector: FlowCollector<io.legado.app.help.tts.ReadAloudChapterUpdate>
) : FlowCollector<TextChapterShared?> {
    override suspend fun emit(value: TextChapterShared?) {
        // Null snapshots are dropped, and nothing is emitted downstream for them.
        value?.let {
            // A leading message page carries the load error text in its first line
            val loadError = it.pages.firstOrNull()
                ?.takeIf(io.legado.app.ui.book.read.page.entities.TextPage::isMsgPage)
                ?.lines
                ?.firstOrNull()
                ?.text
                ?.let { message -> "加载章节内容失败: $message" }
            // Availability checks the page count only, so a chapter whose only page is a message
            // page reports both available content and an error message.
            collector.emit(
                io.legado.app.help.tts.ReadAloudChapterUpdate(
                    chapterIndex = it.chapterIndex,
                    hasAvailableContent = it.pages.isNotEmpty(),
                    errorMessage = loadError,
                )
            )
        }
    }
}
