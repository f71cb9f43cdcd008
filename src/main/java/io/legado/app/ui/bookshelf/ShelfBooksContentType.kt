/*
 * Maps a list index to its item's content type; an out-of-range index throws.
 */
package io.legado.app.ui.bookshelf

private class ShelfBooksContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
