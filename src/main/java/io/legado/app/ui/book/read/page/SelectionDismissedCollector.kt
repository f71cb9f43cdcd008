/*
 * The Boolean payload is never read, so true and false emissions each produce exactly one
 * ReadBookEvents.postSelectionDismissed call.
 */
package io.legado.app.ui.book.read.page

import io.legado.app.ui.book.read.ReadBookEvents

import kotlinx.coroutines.flow.FlowCollector

/** Posts a selection-dismissed event for each emitted value. */
private object SelectionDismissedCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        ReadBookEvents.postSelectionDismissed()
    }
}
