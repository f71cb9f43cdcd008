/*
 * Each Unit emission ends the text selection before auto paging continues; the emitted value
 * itself carries nothing.
 */
package io.legado.app.ui.book.read.page

import io.legado.app.ui.book.read.page.delegate.PageDelegateCompose

import kotlinx.coroutines.flow.FlowCollector

/** Cancels the selection and resumes the auto pager. */
private class AutoPagerResumeCollector(
    private val selection: PageSelectionState,
    private val composeDelegate: PageDelegateCompose
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        selection.cancel()
        // autoPager may be null, in which case only the selection is cancelled.
        composeDelegate.autoPager?.resume()
    }
}
