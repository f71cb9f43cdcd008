/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package io.legado.app.ui.route

internal object ReplaceGroupNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
