/*
 * Maps a list index to contentType applied to the item at that index.
 */
package io.legado.app.ui.main.home

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
