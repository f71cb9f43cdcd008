/*
 * Restarts the change-source search after a source choice has been made.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.changesource.ChangeBookSourceViewModelShared

internal fun refreshAfterSourcePick(viewModel: ChangeBookSourceViewModelShared) {
    // Stopping comes first, and a new search starts only when refresh() returns true.
    viewModel.stopSearch()
    if (viewModel.refresh()) {
        viewModel.startSearch()
    }
}
