/*
 * Adapts a per-item key function to an index lookup over a fixed list of search results.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<SearchBook>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
