/*
 * Handles a read-aloud trigger; the Boolean value itself is never read.
 */
package io.legado.app.ui.book.read

import kotlinx.coroutines.flow.FlowCollector

class ReadAloudCollector(private val model: ReaderScreenModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // With the menu open, a dialog event is posted instead of toggling directly.
        if (model.menuState.isVisible) {
            model.postDialogEvent(ReaderDialogEvent.ReadAloud)
        } else {
            // Auto-page is clicked off first only when on.
            if (model.menuState.autoPage) model.menuState.clickAutoPage()
            model.viewModel.toggleReadAloud()
        }
    }
}
