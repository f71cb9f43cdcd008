/*
 * Runs a local text book end to end. A GB18030 file with three chapter headings is imported, and
 * its name and author are taken from the file name. Chapters are split by the stored TOC rule, and
 * chapter two's content is loaded and laid out into pages. Every line on those pages must stay in
 * bounds, and together the pages must give back all the text.
 */
package io.legado.app.help.book

import io.legado.app.data.AppDatabase
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.TxtTocRule
import io.legado.app.model.fileBook.FileBook
import io.legado.app.ui.book.read.page.provider.PaginationConfig
import io.legado.app.ui.book.read.page.provider.PaginationEngine
import io.legado.app.ui.book.read.page.provider.ParagraphLayout
import io.legado.app.ui.book.read.page.provider.TextMeasurerProviders
import io.legado.app.ui.book.read.page.provider.registerDesktopTextMeasurer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class LocalTxtBookTest {
    @Test
    fun txtBookOpensSplitsAndPaginates() = runBlocking {
        val dir = Files.createTempDirectory("legado-txt").toFile()
        System.setProperty("legado.home", dir.path)
        val db = AppDatabase.create(dir.resolve("legado.db"))
        AppDbProviders.register(db)
        try {
            // Matches heading lines such as "第2章 标题2", allowing leading whitespace.
            db.txtTocRuleDao.insert(TxtTocRule(name = "章", rule = "^\\s*第[0-9一二三四五六七八九十百千]+章.*$"))
            val para = "春风又绿江南岸，明月何时照我还。".repeat(8)
            // Each chapter is a heading line followed by 12 paragraphs, each indented with two
            // full-width spaces.
            val text = (1..3).joinToString("\n") { n -> "第${n}章 标题$n\n" + List(12) { "　　$para" }.joinToString("\n") }
            val file = dir.resolve("《测试》作者：某人.txt").apply { writeBytes(text.toByteArray(charset("GB18030"))) }

            val book = FileBook.importFile(file.path)
            assertEquals("测试" to "某人", book.name to book.author)
            val chapters = db.bookChapterDao.getChapterList(book.bookUrl)
            assertEquals(listOf("第1章 标题1", "第2章 标题2", "第3章 标题3"), chapters.map { it.title })

            val content = ContentProcessorProviders.get().get(book)
                .getContent(book, chapters[1], BookChapterLoader.loadContent(book, chapters[1], null))
            // The content is the twelve paragraphs, with the indent and the heading removed.
            assertEquals(List(12) { para }, content.textList)

            registerDesktopTextMeasurer()
            val m = TextMeasurerProviders.createOrNull(32f, 0f, "", 400)!!
            val metrics = ParagraphLayout.measure(content.title, content.textList, 600, 900, m, paragraphIndent = "　　")
            val pages = PaginationEngine.paginate(
                metrics,
                PaginationConfig(
                    paddingLeft = 20, paddingTop = 20, visibleWidth = 600, visibleHeight = 900, viewWidth = 640,
                    textHeight = m.ascent + m.descent + m.leading, lineSpacingExtra = 1.2f, paragraphSpacing = 2,
                    displayTitle = content.title, chapterIndex = 1, chapterSize = chapters.size,
                ),
            )
            assertTrue(pages.size > 1)
            // Each bound is the padding plus the visible area: line bottoms may reach 20 + 900 =
            // 920 and line ends 20 + 600 + 1 = 621, which allows one pixel of slack.
            assertTrue(pages.all { p -> p.lines.all { it.lineBottom <= 20 + 900 && it.lineEnd <= 20 + 600 + 1 } })
            val laidOut = pages.joinToString("") { it.text }.replace("　　", "")
            // With indents removed, the pages' text must equal the title and paragraphs, each
            // ending in a newline, so nothing is dropped or repeated.
            assertEquals((listOf(content.title) + content.textList).joinToString("\n", postfix = "\n"), laidOut)
        } finally {
            db.close()
            dir.deleteRecursively()
        }
    }
}
