/*
 * Forwards each TTS progress value unchanged to the view model's onTtsProgress.
 */
package io.legado.app.ui.book.read

import kotlinx.coroutines.flow.FlowCollector

class TtsProgressCollector(private val model: ReaderScreenModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model.viewModel.onTtsProgress(value)
    }
}
