/*
 * Maps a list index to the key of its item; an out-of-range index throws.
 */
package io.legado.app.ui.bookshelf

private class ShelfBooksItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
