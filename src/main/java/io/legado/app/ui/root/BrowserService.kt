/*
 * Declares one operation, opening a URL, and leaves how it opens to implementers.
 */
package io.legado.app.ui.root

interface BrowserService {
    fun openUrl(url: String)
}
