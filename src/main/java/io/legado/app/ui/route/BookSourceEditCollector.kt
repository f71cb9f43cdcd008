/*
 * Picks book-source edit results out of the route result stream and installs the edited source as
 * the audio player's shared source.
 */
package io.legado.app.ui.route

import io.legado.app.model.AudioPlayShared
import io.legado.app.ui.book.audio.AudioPlayScreenModel
import io.legado.app.ui.book.audio.AudioPlayUiEvent
import io.legado.app.ui.root.RouteResult
import io.legado.app.ui.root.RouteResultPayload
import kotlinx.coroutines.flow.FlowCollector

class BookSourceEditCollector(
    private val screenModel: AudioPlayScreenModel,
) : FlowCollector<RouteResult> {
    override suspend fun emit(value: RouteResult) {
        if (value.key != "book_source_edit") return
        val payload = value.payload as? RouteResultPayload.BookSourceEdit ?: return
        // A wrong key, another payload type or a null source returns early. Nothing changes and no
        // event is dispatched.
        AudioPlayShared.bookSource = payload.source ?: return
        screenModel.dispatch(AudioPlayUiEvent.UpdateInShelf(AudioPlayShared.inBookshelf))
    }
}
