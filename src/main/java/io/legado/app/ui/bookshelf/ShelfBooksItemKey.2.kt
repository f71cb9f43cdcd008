/*
 * Turns a list index into the key of the item there.
 */
package io.legado.app.ui.bookshelf

class ShelfBooksItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
