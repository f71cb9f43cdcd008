/*
 * Turns a list index into its item's key by calling the key function on items[index]. An index out
 * of range throws.
 */
package io.legado.app.ui.route

private class TxtTocRuleItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
