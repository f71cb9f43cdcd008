/*
 * Callbacks for a post screen: each content edit and a submit request.
 */
package io.legado.app.ui.book.read.review

interface ReviewPostUiActions {
    fun onContentChange(content: String)
    fun onSubmit()
}
