/*
 * Turns a stream of paragraph indexes into read-aloud positions by pairing each index with the
 * owner's current chapter.
 */
package io.legado.app.ui.book.read

import kotlinx.coroutines.flow.FlowCollector

internal class ReadAloudOwnerMappedCollector<T>(
    private val collector: FlowCollector<io.legado.app.help.tts.ReadAloudPosition>,
    private val owner: ReadAloudOwnerSource
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The chapter index is read when each value arrives, not when the collector is built. For
        // example, paragraph 3 while chapter 7 is current gives position (7, 3).
        collector.emit(
            io.legado.app.help.tts.ReadAloudPosition(
                chapterIndex = owner.readBook.durChapterIndexValue,
                paragraphIndex = value,
            )
        )
    }
}
