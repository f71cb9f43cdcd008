/*
 * Models what a delete acts on: one given book or the current selection.
 */
package io.legado.app.ui.route

import io.legado.app.data.entities.Book
import io.legado.app.help.book.isLocal

internal sealed class DeleteTarget {
    data class Single(val book: Book) : DeleteTarget()
    object Selection : DeleteTarget()

    /**
     * A selection always shows the checkbox, while a single book shows it only when it is local.
     */
    val showCheckbox: Boolean
        get() = when (this) {
            is Single -> book.isLocal
            Selection -> true
        }
}
