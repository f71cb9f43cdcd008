/*
 * The change-source host on the desktop: switches and scores in the settings, content through the
 * book's replace rules, toasts through the toaster. Registered by main().
 */
package io.legado.app.ui.book.changesource

import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.help.book.ContentProcessorProviders
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.toast.Toasters
import kotlinx.coroutines.runBlocking

/**
 * Every switch and score is read from or written to the preferences on each access. Nothing is
 * cached here.
 */
object DesktopChangeBookSourcePlatform : ChangeBookSourcePlatform {
    private val prefs get() = PreferenceProviders.get()
    /**
     * The thread count comes from the app config, so a change there applies to the next search.
     */
    override val threadCount get() = AppConfigProviders.get().threadCount
    override var searchGroup: String
        get() = prefs.getString("searchGroup")
        set(value) = prefs.putString("searchGroup", value)
    override var changeSourceCheckAuthor: Boolean
        get() = prefs.getBoolean("changeSourceCheckAuthor")
        set(value) = prefs.putBoolean("changeSourceCheckAuthor", value)
    override var changeSourceLoadInfo: Boolean
        get() = prefs.getBoolean("changeSourceLoadInfo")
        set(value) = prefs.putBoolean("changeSourceLoadInfo", value)
    override var changeSourceLoadToc: Boolean
        get() = prefs.getBoolean("changeSourceLoadToc")
        set(value) = prefs.putBoolean("changeSourceLoadToc", value)
    override var changeSourceLoadWordCount: Boolean
        get() = prefs.getBoolean("changeSourceLoadWordCount")
        set(value) = prefs.putBoolean("changeSourceLoadWordCount", value)

    /** The chapter of the same title nearest the old position, else the same index. */
    override fun getDurChapter(oldBook: Book, chapters: List<BookChapter>): Int {
        // With no chapters, it returns 0.
        if (chapters.isEmpty()) return 0
        val title = oldBook.durChapterTitle?.trim()
        // Among chapters whose trimmed title equals the old one, the one nearest the old index
        // wins. On a tie, `minByOrNull` keeps the lower index, so matches at 8 and 12 for an old
        // index of 10 give 8. With no match, or a null title, the old index is clamped: 50 in 30
        // chapters gives 29.
        return chapters.indices.filter { chapters[it].title.trim() == title }.minByOrNull { kotlin.math.abs(it - oldBook.durChapterIndex) }
            ?: oldBook.durChapterIndex.coerceIn(0, chapters.size - 1)
    }

    override fun processContent(oldBook: Book, chapter: BookChapter, content: String, includeTitle: Boolean): CharSequence {
        // `runBlocking` holds the calling thread until the content processor returns.
        val c = runBlocking { ContentProcessorProviders.get().get(oldBook).getContent(oldBook, chapter, content) }
        // With `includeTitle`, the processed title and a newline come before the content.
        return if (includeTitle) c.title + "\n" + c else c.toString()
    }

    /**
     * The source score stays the sum of its book scores by adding the change. If the old score is
     * 2, the new one 5 and the source 7, the source becomes 10.
     */
    override fun setBookScore(origin: String, name: String, author: String, score: Int) {
        val old = getBookScore(origin, name, author)
        prefs.putInt("bookScore:$origin|$name|$author", score)
        prefs.putInt("sourceScore:$origin", getSourceScore(origin) + score - old)
    }

    /**
     * Keys join origin, name and author with "|", so each book and source pair has its own score.
     */
    override fun getBookScore(origin: String, name: String, author: String) = prefs.getInt("bookScore:$origin|$name|$author")
    override fun getSourceScore(origin: String) = prefs.getInt("sourceScore:$origin")
    override fun toastOnUi(msg: String) = Toasters.get().toast(msg)
}
