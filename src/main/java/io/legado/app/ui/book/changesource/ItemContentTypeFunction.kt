/*
 * Turns a content type function on items into one on indexes into items.
 */
package io.legado.app.ui.book.changesource

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
