package io.legado.app.help

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** In-memory hand-over of values between screens, by key. */
object IntentData {
    private val map = ConcurrentHashMap<String, Any>()
    private val ids = AtomicLong()

    var book: Book? = null
    var chapter: BookChapter? = null
    var chapterList: List<BookChapter>? = null

    /** Stores [data] under a new key and returns the key. */
    fun put(data: Any?): String = "data${ids.incrementAndGet()}".also { put(it, data) }

    fun put(key: String, data: Any?) {
        if (data == null) map.remove(key) else map[key] = data
    }

    fun get(key: String?): Any? = key?.let { map[it] }
}
