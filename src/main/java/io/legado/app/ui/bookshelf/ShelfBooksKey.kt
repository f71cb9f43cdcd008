/*
 * Maps a grid index to the key of the entry at that index.
 */
package io.legado.app.ui.bookshelf

private class ShelfBooksKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
