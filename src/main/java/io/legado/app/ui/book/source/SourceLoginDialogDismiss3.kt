/*
 * Same as the first dismiss helper: it calls onDismiss once.
 */
package io.legado.app.ui.book.source

private suspend fun sourceLoginDialogDismiss3(onDismiss: () -> Unit) {
    onDismiss()
}
