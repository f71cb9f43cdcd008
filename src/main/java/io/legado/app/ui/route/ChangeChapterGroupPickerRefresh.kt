/*
 * Restarts the chapter change-source search after a group has been picked.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.changesource.ChangeBookSourceViewModelShared

internal fun refreshAfterGroupPick(viewModel: ChangeBookSourceViewModelShared) {
    // The running search is stopped first, and a new one starts only when refresh() reports true.
    viewModel.stopSearch()
    if (viewModel.refresh()) {
        viewModel.startSearch()
    }
}
