/*
 * Exposes a nullable chapter-snapshot flow as ReadAloudChapterUpdate values, skipping nulls and
 * staying cold like the source.
 */
package io.legado.app.ui.book.read

import io.legado.app.ui.book.read.page.entities.TextChapterShared
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReadAloudOwnerNotNullFlow(
    private val source: Flow<TextChapterShared?>
) : Flow<io.legado.app.help.tts.ReadAloudChapterUpdate> {
    override suspend fun collect(
        collector: FlowCollector<io.legado.app.help.tts.ReadAloudChapterUpdate>
    ) {
        // Collection suspends until source completes, and cancelling the downstream collector also
        // cancels the upstream collection.
        source.collect(ReadAloudOwnerNotNullCollector<io.legado.app.help.tts.ReadAloudChapterUpdate>(collector))
    }
}
