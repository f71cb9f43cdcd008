/*
 * Turns an item-to-content-type function into an index-based one by applying contentType to
 * items[i].
 */
package io.legado.app.ui.book.search

class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
