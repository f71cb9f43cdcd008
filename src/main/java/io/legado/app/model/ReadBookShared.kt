/*
 * The book open in the text reader: its source and chapters, the reading position (chapter index
 * and character position in it), the laid-out previous, current and next chapters, and a status
 * message. Progress goes to the book row; each reading session becomes a ReadRecord.
 */
package io.legado.app.model

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.ReadRecord
import io.legado.app.help.book.isNotShelf
import io.legado.app.ui.book.read.page.entities.TextChapterShared
import kotlinx.coroutines.flow.MutableStateFlow
import java.time.LocalDate
import java.time.temporal.ChronoUnit

open class ReadBookShared {
    val book = MutableStateFlow<Book?>(null)
    val bookSource = MutableStateFlow<BookSource?>(null)
    val chapterList = MutableStateFlow<List<BookChapter>?>(null)
    val durChapterIndex = MutableStateFlow(0)
    val durChapterPos = MutableStateFlow(0)
    val prevTextChapter = MutableStateFlow<TextChapterShared?>(null)
    val curTextChapter = MutableStateFlow<TextChapterShared?>(null)
    val nextTextChapter = MutableStateFlow<TextChapterShared?>(null)
    val msg = MutableStateFlow<String?>(null)
    private var readStart = 0L

    val bookValue: Book? get() = book.value
    val chapterListValue: List<BookChapter>? get() = chapterList.value
    val durChapterIndexValue: Int get() = durChapterIndex.value
    /** Chapters open to read: all, or in a simulated reading so many a day from its start. */
    val chapterSize: Int
        get() {
            val size = chapterList.value?.size ?: 0
            val c = book.value?.config?.takeIf { it.readSimulating } ?: return size
            val days = runCatching { ChronoUnit.DAYS.between(LocalDate.parse(c.startDate), LocalDate.now()) }.getOrDefault(0L)
            return ((c.startChapter ?: 0) + (days + 1) * c.dailyChapters).toInt().coerceIn(0, size)
        }

    fun setChapterListValue(list: List<BookChapter>?) {
        chapterList.value = list
    }

    fun upMsg(text: String?) {
        msg.value = text
    }

    /** Takes a new table of contents: stores it, and keeps the position inside it. */
    suspend fun updateChapterList(list: List<BookChapter>) {
        val b = book.value ?: return
        if (list.isEmpty()) return
        b.totalChapterNum = list.size
        b.latestChapterTitle = list.last().title
        val dao = AppDbProviders.get().bookChapterDao
        dao.delByBook(b.bookUrl)
        dao.insert(*list.toTypedArray())
        AppDbProviders.get().bookDao.update(b)
        chapterList.value = list
        if (durChapterIndex.value > list.lastIndex) durChapterIndex.value = list.lastIndex
    }

    fun clearTextChapter() {
        prevTextChapter.value = null
        curTextChapter.value = null
        nextTextChapter.value = null
    }

    /** Copies the position into the book and saves it. */
    suspend fun saveRead() {
        val b = book.value ?: return
        b.durChapterIndex = durChapterIndex.value
        b.durChapterPos = durChapterPos.value
        b.durChapterTime = System.currentTimeMillis()
        chapterList.value?.getOrNull(durChapterIndex.value)?.let { b.durChapterTitle = it.title }
        AppDbProviders.get().bookDao.update(b)
    }

    fun startReadRecord() {
        readStart = System.currentTimeMillis()
    }

    /** Stores the session since [startReadRecord] (a shelf book read for at least a second). */
    suspend fun saveReadRecord() {
        val b = book.value ?: return
        val start = readStart.takeIf { it > 0 } ?: return
        readStart = 0
        val end = System.currentTimeMillis()
        if (end - start < 1000 || b.isNotShelf) return
        AppDbProviders.get().readRecordDao.insert(ReadRecord(bookName = b.name, bookAuthor = b.author, startTime = start, endTime = end))
    }
}

/** The reader's book while a reader screen is open (other screens clear its text on cache clears). */
object ActiveReadBookRegistry {
    @Volatile
    var current: ReadBookShared? = null
}
