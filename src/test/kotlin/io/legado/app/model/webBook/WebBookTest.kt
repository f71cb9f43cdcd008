/*
 * Drives a whole book source against a local stub site. The site starts on a free port, and its
 * own source JSON is fetched and decoded. The tests then search, read book info, the table of
 * contents, content and review counts, and page through explore kinds. The last test answers a
 * captcha for a locked chapter through the FlowBus request channel.
 */
package io.legado.app.model.webBook

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.SourceUiRequest
import io.legado.app.help.source.SourceVerificationHelpShared
import io.legado.app.help.source.exploreKinds
import io.legado.app.utils.KS_JSON
import io.legado.stubs.booksite.BookSite
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The stub book site's own source, read through the rule engine end to end. */
class WebBookTest {
    private val site = BookSite()
    /**
     * Port 0 lets the system choose a free port; the returned address appears in every URL the
     * tests expect.
     */
    private val address = site.start(0)
    /**
     * single() fails unless the site publishes exactly one source.
     */
    private val source: BookSource = OkHttpClient().newCall(Request.Builder().url("$address/booksource.json").build()).execute()
        .use { KS_JSON.decodeFromString<List<BookSource>>(it.body!!.string()).single() }

    @AfterTest
    fun stop() {
        site.stop()
    }

    @Test
    fun searchInfoTocAndContent() = runBlocking {
        assertEquals(address, source.bookSourceUrl)
        val found = WebBook.searchBook(source, "林晚舟")
        assertEquals(listOf("青灯剑影", "云上书院"), found.map { it.name })
        assertEquals("$address/cover/1.png", found[0].coverUrl)

        val book = WebBook.getBookInfo(source, found[0].toBook())
        assertEquals("林晚舟", book.author)
        assertEquals("$address/book/1/toc", book.tocUrl)
        assertTrue(book.wordCount!!.endsWith("字"), book.wordCount)

        val toc = WebBook.getChapterList(source, book)
        assertEquals(4, toc.size)
        assertEquals("第二章 灯中人", toc[1].title)

        val text = WebBook.getContent(source, book, toc[0])
        assertEquals(3, text.lines().size)
        assertTrue(text.startsWith("山雨下了整夜") && !text.contains("书站首发"), text)
        // getReviewCountAwait returns a Result, and getOrThrow turns its failure into the test's
        // error.
        assertEquals(mapOf(1 to 1, 2 to 2, 3 to 3), WebBook.getReviewCountAwait(source, book, toc[0]).getOrThrow())
    }

    @Test
    fun exploreKindsAndPages() = runBlocking {
        val kinds = source.exploreKinds()
        assertEquals(listOf("玄幻", "都市", "科幻"), kinds.map { it.title })
        val page1 = WebBook.exploreBook(source, kinds[1].url!!, 1)
        assertEquals(listOf("长街旧事", "南方有雪"), page1.map { it.name })
        assertEquals("$address/book/2", page1[0].bookUrl)
        assertFalse(WebBook.exploreBook(source, kinds[1].url!!, 2).isNotEmpty())
    }

    @Test
    fun lockedChapterAsksForTheCaptcha() = runBlocking {
        val book = WebBook.getBookInfo(source, Book(bookUrl = "$address/book/6"))
        val locked = WebBook.getChapterList(source, book).last()
        // UNDISPATCHED runs the collector up to its subscription before getContent is called;
        // FlowBus.with has no replay, so a request sent earlier would be lost.
        val answer = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            val req = FlowBus.with<Any>("sourceUiRequest").filterIsInstance<SourceUiRequest.VerificationCode>().first()
            assertEquals("$address/captcha.png", req.url)
            // The captcha image is fetched, as a user would, before the answer is set.
            OkHttpClient().newCall(Request.Builder().url(req.url).build()).execute().close()
            SourceVerificationHelpShared.setResult(source.key, site.captcha)
            SourceVerificationHelpShared.notifyResultArrived(source.key)
        }
        assertTrue(WebBook.getContent(source, book, locked).startsWith("线索指向城郊"))
        // Joining makes an assertion that fails inside the collector fail this test too.
        answer.join()
    }
}
