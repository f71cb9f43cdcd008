/*
 * Calls onDismiss once on the caller's coroutine, without suspending itself.
 */
package io.legado.app.ui.book.source

private suspend fun sourceLoginDialogDismiss1(onDismiss: () -> Unit) {
    onDismiss()
}
