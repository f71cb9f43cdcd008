/*
 * Pairs a menu label with a callback that receives the selected text.
 */
package io.legado.app.ui.reader

internal class ReaderTextPlatformAction(
    val label: String,
    val onClick: (String) -> Unit
)
