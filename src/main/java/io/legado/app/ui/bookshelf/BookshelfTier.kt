/*
 * The two bookshelf layouts that can be chosen: list and grid.
 */
package io.legado.app.ui.bookshelf

enum class BookshelfTier {
    LIST,
    GRID,
}
