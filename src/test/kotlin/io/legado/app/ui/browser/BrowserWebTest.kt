/*
 * Checks the in-app browser's page parsing and verification handoff against a local BookSite, and
 * the built-in web service on a free port. loadPage turns HTML into PageBlocks, resolving relative
 * URLs against the page address. saveVerificationResult, followed by disposing the route's
 * SourceVerificationDisposable, hands the page HTML to whoever waits on the route's source key.
 */
package io.legado.app.ui.browser

import io.legado.app.data.entities.Book
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.source.SourceVerificationHelpShared
import io.legado.app.ui.config.TestHome
import io.legado.app.ui.config.freePort
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.desktop.DesktopPlatformCapabilities
import io.legado.stubs.booksite.BookSite
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BrowserWebTest {
    @Test
    fun pageShownAndVerificationReleased() = TestHome().use {
        val site = BookSite()
        val address = site.start(0)
        try {
            runBlocking {
                val route = AppRoute.WebView("$address/captcha", sourceKey = "src-key")
                val page = loadPage(loadWebViewState(route))
                assertTrue(page.blocks.any { it is PageBlock.Img && it.url == "$address/captcha.png" })
                val form = page.blocks.filterIsInstance<PageBlock.Form>().single()
                assertEquals("$address/verify" to listOf("code"), form.action to form.inputs.map { it.first })
                // Raw HTML with its address: the relative href /reg is expected to resolve to
                // $address/reg, and the textarea to become a form input whose value is its text.
                val wrapped = loadPage(WebViewLoadState("$address/login", emptyMap(), "<form><p>请先登录</p><a href=\"/reg\">注册</a><textarea name=\"note\">备注</textarea></form>"))
                assertTrue(PageBlock.Text("请先登录") in wrapped.blocks && PageBlock.Link("注册", "$address/reg") in wrapped.blocks)
                assertEquals(listOf("note" to "备注"), wrapped.blocks.filterIsInstance<PageBlock.Form>().single().inputs)

                val waiting = async { SourceVerificationHelpShared.awaitResult("src-key", 10_000) }
                // Lets the async block start waiting on src-key before the result is saved, so the
                // handoff is tested with a waiter already present.
                yield()
                saveVerificationResult(route, page.html) {}
                SourceVerificationDisposable(route).dispose()
                assertEquals(page.html, waiting.await())
            }
        } finally {
            site.stop()
        }
    }

    @Test
    fun webServiceServesPageAndBookshelf() = TestHome().use { home ->
        runBlocking { home.db.bookDao.insert(Book(bookUrl = "u1", name = "Served Book")) }
        val port = freePort()
        // Switching the service on below is expected to read its port from this preference.
        PreferenceProviders.get().putInt("webPort", port)
        val capabilities = DesktopPlatformCapabilities()
        capabilities.setWebService(true)
        try {
            assertTrue(capabilities.webServiceAddress.value.endsWith(":$port"))
            val client = OkHttpClient()
            fun get(path: String) = client.newCall(Request.Builder().url("http://localhost:$port$path").build()).execute().use { it.code to it.body!!.string() }
            val (code, index) = get("/")
            assertEquals(200, code)
            assertTrue("getBookshelf" in index)
            assertTrue("Served Book" in get("/getBookshelf").second)
        } finally {
            capabilities.setWebService(false)
        }
        // Switching off is expected to clear the published address to an empty string.
        assertEquals("", capabilities.webServiceAddress.value)
    }
}
