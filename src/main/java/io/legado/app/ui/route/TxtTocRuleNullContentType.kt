/*
 * Content-type function that ignores its item and returns null every time, so all list items share
 * one type.
 */
package io.legado.app.ui.route

private object TxtTocRuleNullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
