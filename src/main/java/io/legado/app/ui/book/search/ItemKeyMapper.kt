/*
 * Turns an item-to-key function into an index-to-key function by passing items[i] to key.
 */
package io.legado.app.ui.book.search

class ItemKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside 0 until items.size throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
