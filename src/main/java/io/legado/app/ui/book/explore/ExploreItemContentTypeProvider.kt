/*
 * Maps a list index to its item's content type through the function.
 */
package io.legado.app.ui.book.explore

private class ExploreItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
