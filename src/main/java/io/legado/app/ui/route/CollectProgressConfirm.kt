/*
 * Mirrors read-progress confirmation requests into Compose state, so the UI can react to a pending
 * BookProgress.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.data.entities.BookProgress
import io.legado.app.ui.book.read.ReadBookEvents

internal suspend fun collectProgressConfirm(
    pendingProgress: MutableState<BookProgress?>,
) {
    // Each new emission overwrites any earlier pending value.
    ReadBookEvents.newProgressConfirm.collect { progress ->
        pendingProgress.value = progress
    }
}
