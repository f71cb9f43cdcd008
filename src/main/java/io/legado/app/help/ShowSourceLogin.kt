/*
 * Opens a source's login: its login form ("sourceLogin" overlay) when it has login UI rows, else
 * its login page in the in-program browser.
 */
package io.legado.app.help

import io.legado.app.data.entities.BaseSource
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.toast.Toasters
import io.legado.app.model.analyzeRule.AnalyzeRule
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.SourceLoginPayload
import io.legado.app.utils.KS_JSON

suspend fun showSourceLogin(key: String, source: BaseSource, book: Book? = null, chapter: BookChapter? = null) {
    val nav = AppNavigatorProviders.get()
    if (!source.loginUi.isNullOrBlank()) {
        // The book and chapter go through IntentData under a generated key. With neither of them,
        // the payload carries a null key.
        val dataKey = if (book == null && chapter == null) null else IntentData.put(book to chapter)
        val payload = KS_JSON.encodeToString(SourceLoginPayload.serializer(), SourceLoginPayload(key, dataKey))
        return nav.showOverlay(AppOverlay.Dialog("sourceLogin", payload, source.tag))
    }
    val rule = source.loginUrl?.trim().orEmpty()
    // With no login form and no non-blank loginUrl, the user only gets a toast.
    if (rule.isEmpty()) return Toasters.get().toast("${source.tag}: no login")
    val r = AnalyzeRule(book, source).setContent(null, key).also { it.chapter = chapter }
    // Both prefixes are four characters, so substring(4) drops either one. For example,
    // "<js>f()</js>" becomes "f()", and the script's result is the URL.
    val url = if (rule.startsWith("@js:") || rule.startsWith("<js>")) {
        AnalyzeRule.str(r.evalJS(rule.substring(4).substringBeforeLast("</js>")))
    } else rule
    // The result of r.absoluteUrl(url) is pushed as a browser page in login mode, titled by the
    // source tag.
    nav.push(AppRoute.WebView(r.absoluteUrl(url), source.tag, key, key, isLogin = true))
}
