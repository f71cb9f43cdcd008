/*
 * The orders a book source list can be sorted by.
 */
package io.legado.app.ui.book.source

enum class BookSourceSort {
    Default,
    Name,
    Url,
    Weight,
    Update,
    Enable,
    Respond,
}
