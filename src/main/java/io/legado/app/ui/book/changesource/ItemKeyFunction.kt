/*
 * Turns a key function on items into one on indexes into items.
 */
package io.legado.app.ui.book.changesource

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
