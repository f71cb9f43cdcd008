package io.legado.app.help.book

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.model.fileBook.FileBook
import java.io.File
import java.security.MessageDigest

/**
 * Chapter text and images kept under the books folder, one folder per book. A local book's text
 * is read from its file unless an edited copy was saved.
 */
object BookHelpShared {
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun bookDir(book: Book) =
        File(AppFilesDirs.get().booksDir, book.name.replace(Regex("""[\\/:*?"<>|\s]"""), "").take(20) + "_" + md5(book.bookUrl).take(12))

    private fun chapterFile(book: Book, chapter: BookChapter) =
        File(bookDir(book), "%05d-%s.txt".format(chapter.index, md5(chapter.url)))

    fun getContent(book: Book, chapter: BookChapter): String? {
        chapterFile(book, chapter).takeIf { it.isFile }?.let { return it.readText() }
        return if (book.isLocal) FileBook.getContent(book, chapter) else null
    }

    fun saveText(book: Book, chapter: BookChapter, content: String) {
        chapterFile(book, chapter).apply { parentFile.mkdirs() }.writeText(content)
    }

    fun delContent(book: Book, chapter: BookChapter) {
        chapterFile(book, chapter).delete()
    }

    fun clearCache(book: Book) {
        bookDir(book).deleteRecursively()
    }

    fun clearCache() {
        AppFilesDirs.get().booksDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    fun clearBookCache(books: List<Book>) = books.forEach(::clearCache)

    /** Where the image [src] of the book is stored (the file may not exist yet). */
    fun getImagePath(book: Book, chapter: BookChapter, src: String): String =
        File(File(bookDir(book), "images"), md5(src)).path

    fun saveImage(book: Book, chapter: BookChapter, src: String, bytes: ByteArray) {
        File(getImagePath(book, chapter, src)).apply { parentFile.mkdirs() }.writeBytes(bytes)
    }
}

object BookStorageProviders {
    fun get() = BookHelpShared
}

object BookHelpProviders {
    fun get() = BookHelpShared
}

object BookImageStorageProviders {
    fun get() = BookHelpShared
}
