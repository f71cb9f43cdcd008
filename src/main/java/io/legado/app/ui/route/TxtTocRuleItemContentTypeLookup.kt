/*
 * Turns a list index into its item's content type by calling the given function on items[index].
 */
package io.legado.app.ui.route

private class TxtTocRuleItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
