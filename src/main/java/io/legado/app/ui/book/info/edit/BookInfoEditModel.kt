/*
 * Editing a book's name, author, type (0 text, 1 audio, 2 image), cover, intro and URL; a shelf
 * book is saved at once, moving its chapters when its URL changes.
 */
package io.legado.app.ui.book.info.edit

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.help.book.BookType
import io.legado.app.help.book.isAudio
import io.legado.app.help.book.isImage
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** [book] is the original with the edited cover, name and author, for the cover preview. */
data class BookInfoEditUiState(
    val book: Book,
    val name: String,
    val author: String,
    val typeIndex: Int,
    val coverUrl: String,
    val intro: String,
    val bookUrl: String,
    val coverTick: Int = 0,
)

interface BookInfoEditUiActions {
    fun onBack()
    fun onSave()
    fun onNameChange(value: String)
    fun onAuthorChange(value: String)
    fun onCoverUrlChange(value: String)
    fun onIntroChange(value: String)
    fun onBookUrlChange(value: String)
    fun onTypeChange(index: Int)
    fun onSelectCover()
    fun onChangeCoverSource()
    fun onRefreshCover()
}

/**
 * The index into this array is typeIndex: 0 text, 1 audio, 2 image, matching how the constructor
 * derives typeIndex from the original.
 */
private val TYPES = intArrayOf(BookType.text, BookType.audio, BookType.image)

/**
 * Every field change goes through edit, which rebuilds the preview book. save reads the current
 * state and writes nothing unless the original is already stored.
 */
class BookInfoEditModel(private val original: Book) : ScreenModel {
    private val _state = MutableStateFlow(
        BookInfoEditUiState(
            original, original.name, original.author, if (original.isAudio) 1 else if (original.isImage) 2 else 0,
            original.displayCover.orEmpty(), original.displayIntro.orEmpty(), original.bookUrl,
        )
    )
    val state: StateFlow<BookInfoEditUiState> = _state

    // After the block runs, the preview book is rebuilt from the untouched original with only the
    // edited name, author and cover. Earlier previews therefore never leak into it.
    fun edit(block: (BookInfoEditUiState) -> BookInfoEditUiState) = _state.update { s ->
        block(s).let { it.copy(book = original.copy(name = it.name, author = it.author, customCoverUrl = it.coverUrl)) }
    }

    /** The edited book, stored when the original is on the shelf. */
    suspend fun save(): Book {
        val s = state.value
        // The fold clears all three type bits from the original's type and ORs in the chosen one,
        // so other bits survive. Example: an audio book with some extra flag, switched to image,
        // keeps the flag, loses the audio bit and gains the image bit. The cover and intro are
        // stored as custom values only when they differ from the original's, with null compared as
        // "".
        val b = original.copy(
            name = s.name.trim(), author = s.author.trim(), bookUrl = s.bookUrl.trim(),
            type = TYPES.fold(original.type) { t, bit -> t and bit.inv() } or TYPES[s.typeIndex],
            customCoverUrl = s.coverUrl.takeIf { it != original.coverUrl.orEmpty() },
            customIntro = s.intro.takeIf { it != original.intro.orEmpty() },
        )
        val db = AppDbProviders.get()
        // Only a book already stored under its original URL is written; otherwise the edited copy
        // is just returned.
        if (db.bookDao.has(original.bookUrl)) db.runInTransactionSuspending {
            // The book URL is the row key, so a new URL means re-pointing the chapters, deleting
            // the old book and its chapters, and inserting the new rows, all in this transaction.
            if (b.bookUrl != original.bookUrl) {
                val chapters = db.bookChapterDao.getChapterList(original.bookUrl).onEach { it.bookUrl = b.bookUrl }
                db.bookChapterDao.delByBook(original.bookUrl)
                db.bookDao.delete(original)
                db.bookDao.insert(b)
                db.bookChapterDao.insert(*chapters.toTypedArray())
            } else db.bookDao.update(b)
        }
        return b
    }
}
