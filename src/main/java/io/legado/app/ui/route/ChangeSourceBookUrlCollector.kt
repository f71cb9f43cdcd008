/*
 * Tells the screen model the current book URL whenever the watched flow emits.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.ui.book.changesource.ChangeSourceScreenModel
import io.legado.app.ui.book.changesource.ChangeSourceUiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ChangeSourceBookUrlCollector(
    private val screenModel: ChangeSourceScreenModel,
    private val book: Book
) : FlowCollector<Any?> {
    /**
     * The emitted value is ignored. bookUrl is read from the held Book at emit time, so it
     * reflects that object's current field.
     */
    override suspend fun emit(value: Any?) {
        screenModel.dispatch(ChangeSourceUiEvent.CurBookUrlChanged(book.bookUrl))
    }
}
