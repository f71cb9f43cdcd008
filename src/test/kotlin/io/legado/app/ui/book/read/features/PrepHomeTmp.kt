package io.legado.app.ui.book.read.features

import io.legado.app.data.AppDatabase
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.DictRule
import io.legado.app.help.config.installBaseProviders
import io.legado.app.model.webBook.WebBook
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import kotlin.test.Test

class PrepHomeTmp {
    @Test
    fun prep() = runBlocking {
        val home = System.getProperty("prep.home"); val address = System.getProperty("prep.site")
        System.setProperty("legado.home", home)
        installBaseProviders()
        val db = AppDatabase.create(File(home, "legado.db")); AppDbProviders.register(db)
        val source = OkHttpClient().newCall(Request.Builder().url("$address/booksource.json").build()).execute()
            .use { KS_JSON.decodeFromString<List<BookSource>>(it.body!!.string()).single() }
        db.bookSourceDao.insert(source)
        val book = WebBook.getBookInfo(source, Book(bookUrl = "$address/book/1", origin = source.bookSourceUrl, originName = source.bookSourceName))
        val toc = WebBook.getChapterList(source, book)
        db.bookDao.insert(book); db.bookChapterDao.insert(*toc.toTypedArray())
        db.dictRuleDao.insert(DictRule("站内", "$address/search?key={{key}}", "class.name@text"))
        db.close()
    }
}
