/*
 * Picks a backup ZIP and then restores from it, both on the IO dispatcher, while the caller's
 * shared dialog state shows a wait message. The state is set only after a path is chosen, so a
 * cancelled pick leaves it untouched.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState

import io.legado.app.help.coroutine.ioDispatcher

import kotlinx.coroutines.withContext

/**
 * Picks a ZIP backup from the local filesystem and restores library data
 * from it, showing a wait message while the restore runs.
 *
 * @param waitDialogMessage [MutableState] holding the wait dialog message;
 *                          cleared to `null` once the restore ends.
 */
internal suspend fun restoreFromLocal(waitDialogMessage: MutableState<String?>) {
    // Step 1 — user picks a ZIP file; cancellation returns early
    val path = withContext(ioDispatcher) {
        pickZipFile()
    } ?: return

    // Step 2 — show the wait message, restore on the IO dispatcher, always hide the message
    waitDialogMessage.value = "恢复中…"
    try {
        // withContext returns to the caller's context, so the finally block updates the dialog
        // state there.
        withContext(ioDispatcher) {
            restoreFromZip(path)
        }
    } finally {
        waitDialogMessage.value = null
    }
}
