/*
 * Forwards check-progress messages from a flow into the book source screen model as
 * UpdateCheckSourceMsg events.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.source.manage.BookSourceScreenModel
import io.legado.app.ui.book.source.manage.BookSourceUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class CheckSourceMsgCollector(
    private val screenModel: BookSourceScreenModel,
): FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Only string events carry a check message
        val msg = value as? String ?: return
        // One dispatch per string, in flow order.
        screenModel.dispatch(BookSourceUiEvent.UpdateCheckSourceMsg(msg))
    }
}
