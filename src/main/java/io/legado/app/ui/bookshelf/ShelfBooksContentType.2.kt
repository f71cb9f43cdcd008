/*
 * Maps a grid index to the content type of the entry at that index.
 */
package io.legado.app.ui.bookshelf

private class ShelfBooksContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
