/*
 * Forwards every selection-dismissed event from ReadBookEvents to a TextSelectionDismissedCollector
 * built from the given provider and screen model.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReaderPlatformProvider
import io.legado.app.ui.book.read.ReaderScreenModel

class SelectionDismissedWatcher(
    private val provider: ReaderPlatformProvider,
    private val screenModel: ReaderScreenModel
) {
    /**
     * Suspends while collecting, returning only when the flow completes or the calling coroutine
     * is cancelled.
     */
    suspend fun watch() {
        ReadBookEvents.selectionDismissed.collect(TextSelectionDismissedCollector(provider, screenModel))
    }
}
