/*
 * Collects integer states; only 0 and 3 act, clearing the current page's read-aloud highlight
 * through the view model.
 */
package io.legado.app.ui.book.read

import kotlinx.coroutines.flow.FlowCollector

class ClearAloudSpanCollector(private val model: ReaderScreenModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // States 0 and 3 clear the read-aloud highlight on the current page
        when (value) {
            0,
            3 -> model.viewModel.clearAloudSpanForCurrentPage()
        }
    }
}
