/*
 * Turns image callbacks into a menu request at the given anchor: view, refresh and save always
 * appear in that order, and a folder entry is added only when one is supplied. Each entry and the
 * dismiss callback end in the same cleanup, which dismisses ReaderImageActionMenu and posts a
 * selection cancel.
 */
package io.legado.app.ui.reader

import androidx.compose.ui.geometry.Rect
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.compose.platform.syncGetString

internal fun buildReaderImageActionMenuRequest(
    anchor: Rect,
    actions: ReaderImageActions
): ImageActionMenuRequest {
    val entries = mutableListOf<ImageActionMenuEntry>()
    entries += buildReaderImageActionMenuRequestEntry("show", actions.view)
    entries += buildReaderImageActionMenuRequestEntry("refresh", actions.refresh)
    entries += buildReaderImageActionMenuRequestEntry("action_save", actions.save)
    // A null selectDirectory leaves the menu at three entries.
    actions.selectDirectory?.let {
        entries += buildReaderImageActionMenuRequestEntry("select_folder", it)
    }
    return ImageActionMenuRequest(
        anchor = anchor,
        entries = entries,
        onDismiss = ::finishReaderImageActionMenuRequest
    )
}

private fun finishReaderImageActionMenuRequest() {
    ReaderImageActionMenu.dismiss()
    ReadBookEvents.postSelectionCancel()
}

private fun buildReaderImageActionMenuRequestEntry(
    labelKey: String,
    action: () -> Unit
): ImageActionMenuEntry {
    return ImageActionMenuEntry(
        label = syncGetString(labelKey),
        onClick = {
            try {
                // The finally block runs the cleanup even when the action throws, so the menu
                // closes and the selection is cancelled before the exception propagates.
                action()
            } finally {
                finishReaderImageActionMenuRequest()
            }
        }
    )
}
