/*
 * Adapts a per-item content-type function to an index lookup, and an index outside the list
 * throws.
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.SearchBook

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<SearchBook>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
