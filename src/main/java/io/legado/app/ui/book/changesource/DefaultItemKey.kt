/*
 * A key function that returns null for every item it is given.
 */
package io.legado.app.ui.book.changesource

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
