/*
 * Lazily maps a Flow of paragraph indexes to ReadAloudPosition values. Nothing runs until collect
 * is called, and each collect starts a fresh collection of source.
 */
package io.legado.app.ui.book.read

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReadAloudOwnerMappedFlow(
    private val source: Flow<Int>,
    private val owner: ReadAloudOwnerSource
) : Flow<io.legado.app.help.tts.ReadAloudPosition> {
    override suspend fun collect(
        collector: FlowCollector<io.legado.app.help.tts.ReadAloudPosition>
    ) {
        // Each downstream collector gets its own wrapping collector, so separate collectors share
        // only the owner.
        source.collect(
            ReadAloudOwnerMappedCollector<io.legado.app.help.tts.ReadAloudPosition>(
                collector = collector,
                owner = owner,
            )
        )
    }
}
