/*
 * Mirrors read-aloud playback state into Compose state each time the upstream flow emits.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.ui.book.read.ReadAloudControls
import kotlinx.coroutines.flow.FlowCollector

class PlayingStateCollector(
    private val controls: ReadAloudControls,
    private val playing: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The emitted Int only triggers the update; the state is reread from controls.
        playing.value = controls.isPlaying
    }
}
