/*
 * Supplies the review list's message texts, some of them built from a cause string, plus a
 * toastOnUi display call.
 */
package io.legado.app.ui.book.read

/** Platform surface for review list messages and toasts. */
interface ReviewPlatform {
    fun toastOnUi(msg: String)
    fun noCurrentBook(): String
    fun noSource(): String
    fun loadFailed(cause: String): String
    fun operationFailed(cause: String): String
    fun noActionRule(): String
}
