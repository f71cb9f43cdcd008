/*
 * Turns each incoming chapter into a deferred export job sent down a channel, so chapters are
 * fetched and converted concurrently while the channel keeps their original order. A semaphore
 * permit is taken before each job starts, bounding how many are in flight; the consumer releases
 * it once a result is used. A shared counter gives each job a sequential index for its HTML file
 * name.
 */
package io.legado.app.service

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.help.book.BookHelpProviders
import io.legado.app.lib.epublib.util.ResourceUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Semaphore

class ChapterAsyncCollector<T>(
    private val semaphore: Semaphore,
    private val index: Ref.IntRef,
    private val channelFlow: ProducerScope<Deferred<ExportBookEpubShared.ExportChapter>>,
    private val book: Book,
    private val shared: ExportBookEpubShared,
    private val useReplace: Boolean,
    private val contentModel: String,
    private val replaceRules: List<ReplaceRule>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Suspends this emit, and so the upstream flow, while all permits are taken.
        semaphore.acquire()
        // Read before async so each job keeps its own number; the third chapter emitted writes
        // Text/chapter_2.html.
        val currentIndex = index.element++
        channelFlow.send(
            channelFlow.async {
                // Throws ClassCastException inside the job if the flow carries anything but a
                // BookChapter.
                val chapter = value as BookChapter
                var content = BookHelpProviders.get().getContent(book, chapter)
                if (content == null) {
                    // Without stored content, substitute text from shared is used so the chapter
                    // is still exported.
                    content = shared.missingChapterContent(book, chapter)
                }
                val (contentWithImages, epubResources) = shared.fixPic(book, content, chapter)
                chapter.isVip = false
                val processed = shared.deps.processContent(
                    book,
                    chapter,
                    contentWithImages,
                    includeTitle = false,
                    useReplace = useReplace,
                    chineseConvert = false,
                    reSegment = false
                ).toString()
                chapter.isVip = false
                val title = chapter.getDisplayTitle(replaceRules, useReplace)
                // The lock symbol is stripped only from the resource's title; the ExportChapter
                // keeps the original title.
                val resource = ResourceUtil.createChapterResource(
                    title.replace("🔒", ""),
                    processed,
                    contentModel,
                    "Text/chapter_$currentIndex.html"
                )
                ExportBookEpubShared.ExportChapter(title, resource, epubResources, chapter)
            }
        )
    }
}
