/*
 * A key function that ignores its argument and always returns null.
 */
package io.legado.app.ui.main.home

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
