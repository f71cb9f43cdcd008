/*
 * Wraps the screen model as a plain function value, so a view can emit events without holding the
 * model itself.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.audio.AudioPlayScreenModel
import io.legado.app.ui.book.audio.AudioPlayUiEvent

/** 把 View 层 [AudioPlayUiEvent] 转发给本 route 持有的 [AudioPlayScreenModel]. */
private class DispatchAudioPlayEvent(
    private val screenModel: AudioPlayScreenModel,
) : (AudioPlayUiEvent) -> Unit {
    override fun invoke(event: AudioPlayUiEvent) {
        screenModel.dispatch(event)
    }
}
