package io.legado.app.model.fileBook

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.BookType
import io.legado.app.help.book.isEpub
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/** Reads one local book file: its chapters, their text and its images. */
interface FileBookHandler {
    suspend fun getChapterList(book: Book): List<BookChapter>
    fun getContent(book: Book, chapter: BookChapter): String
    fun getImage(src: String): InputStream?

    /** Drops what was read from the file, so the next call reads it again. */
    fun clear()
}

/** Local books (TXT, EPUB): [Book.bookUrl] is the file's path. */
object FileBook {
    private val handlers = ConcurrentHashMap<String, FileBookHandler>()

    fun getHandler(book: Book): FileBookHandler = handlers.getOrPut(book.bookUrl) {
        val file = File(book.bookUrl)
        if (book.isEpub) EpubFile(file) else TxtFile(file)
    }

    suspend fun getChapterList(book: Book): List<BookChapter> {
        val list = getHandler(book).getChapterList(book)
        book.totalChapterNum = list.size
        book.latestChapterTitle = list.lastOrNull()?.title
        return list
    }

    fun getContent(book: Book, chapter: BookChapter): String = getHandler(book).getContent(book, chapter)

    fun getImage(book: Book, src: String): InputStream? = getHandler(book).getImage(src)

    /**
     * Adds the file at [path] to the shelf with its chapters; name and author come from the file
     * name (`《name》作者：author`), or from an EPUB's metadata. A book already stored is returned as is.
     */
    suspend fun importFile(path: String): Book {
        val file = File(path).absoluteFile
        val db = AppDbProviders.get()
        db.bookDao.getBook(file.path)?.let { return it }
        val base = file.nameWithoutExtension
        val book = Book(
            bookUrl = file.path, origin = Book.LOCAL, originName = file.name,
            name = Regex("《(.+?)》").find(base)?.groupValues?.get(1) ?: base.substringBefore("作者").trim().ifEmpty { base },
            author = Regex("作者[:：\\s]*(.+)").find(base)?.groupValues?.get(1)?.trim().orEmpty(),
            type = BookType.text or BookType.local,
        )
        (getHandler(book) as? EpubFile)?.metadata()?.let { (name, author) ->
            if (!name.isNullOrBlank()) book.name = name
            if (!author.isNullOrBlank()) book.author = author
        }
        val chapters = getChapterList(book)
        book.durChapterTitle = chapters.firstOrNull()?.title
        db.bookDao.insert(book)
        db.bookChapterDao.delByBook(book.bookUrl)
        db.bookChapterDao.insert(*chapters.toTypedArray())
        return book
    }
}

object FileBookProviders {
    fun get() = FileBook
}
