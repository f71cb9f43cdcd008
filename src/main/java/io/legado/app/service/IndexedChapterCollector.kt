/*
 * Receives exported chapters one at a time, adds them to the EPUB's resources and section tree,
 * and reports progress for each. A volume chapter becomes a top-level section and is kept in the
 * shared reference, so later non-volume chapters nest under it; chapters before any volume go to
 * the top level.
 */
package io.legado.app.service

import io.legado.app.data.entities.Book
import io.legado.app.lib.epublib.domain.EpubBook
import io.legado.app.lib.epublib.domain.TOCReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class IndexedChapterCollector(
    private val shared: ExportBookEpubShared,
    private val book: Book,
    private val epubBook: EpubBook,
    private val parentSection: Ref.ObjectRef<TOCReference?>,
) : FlowCollector<ExportBookEpubShared.ExportChapter> {
    private var index = 0
    override suspend fun emit(value: ExportBookEpubShared.ExportChapter) {
        // Post-increment gives the first chapter 0; past Int.MAX_VALUE the value wraps negative
        // and is rejected.
        val currentIndex = index++
        if (currentIndex < 0) {
            throw ArithmeticException("Index overflow has happened")
        }
        shared.deps.postExportEvent(book.bookUrl)
        shared.deps.setExportProgress(book.bookUrl, currentIndex)
        // Extra resources are added whether or not the chapter is a volume.
        epubBook.resources.addAll(value.epubResources)
        if (value.chapter.isVolume) {
            parentSection.element = epubBook.addSection(value.title, value.resource)
        } else {
            val parent = parentSection.element
            if (parent == null) {
                epubBook.addSection(value.title, value.resource)
            } else {
                epubBook.addSection(parent, value.title, value.resource)
            }
        }
    }
}
