/*
 * Flow collector that tells the platform provider text selection was dismissed, handing over the
 * screen model.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.read.ReaderPlatformProvider
import io.legado.app.ui.book.read.ReaderScreenModel
import kotlinx.coroutines.flow.FlowCollector

internal class TextSelectionDismissedCollector(
    private val provider: ReaderPlatformProvider,
    private val screenModel: ReaderScreenModel,
) : FlowCollector<Unit> {
    /**
     * The Unit value carries nothing, so every emission triggers the same call.
     */
    override suspend fun emit(value: Unit) {
        provider.onTextSelectionDismissed(screenModel)
    }
}
