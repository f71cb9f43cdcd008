/*
 * Ignores its argument, so it fits as ItemKeyMapper's key function when no key is wanted.
 */
package io.legado.app.ui.book.search

/**
 * Key mapper that yields null for every item.
 */
data object NullItemKey : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") index: Any?): Any? = null
}
