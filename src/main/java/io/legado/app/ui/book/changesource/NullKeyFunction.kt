/*
 * Key function that ignores its item and always returns null.
 */
package io.legado.app.ui.book.changesource

private object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
