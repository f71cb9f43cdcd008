/*
 * Holds the image menu callbacks; a null selectDirectory means no folder entry is built.
 */
package io.legado.app.ui.reader

internal class ReaderImageActions(
    val view: () -> Unit,
    val refresh: () -> Unit,
    val save: () -> Unit,
    val selectDirectory: (() -> Unit)?
)
