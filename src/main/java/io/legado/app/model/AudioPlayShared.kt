/*
 * The audio book being played, app-wide (playing goes on while other screens are open): its book,
 * source, chapters and place, the player (a stand-in, see stubs/media) and a sleep timer. A chapter's
 * content gives its play URL on the first line; LRC lines after it are its lyrics. At a chapter's
 * end the next one plays.
 */
package io.legado.app.model

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.Bookmark
import io.legado.app.help.IntentData
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.help.book.BookType
import io.legado.app.help.book.addType
import io.legado.app.help.book.isLocal
import io.legado.app.help.book.isNotShelf
import io.legado.app.help.book.removeType
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.analyzeRule.AnalyzeUrlCore
import io.legado.stubs.media.StandInMediaPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** The chapters of [book]: stored, else handed over by the opening screen, else read from its source. */
suspend fun loadBookChapters(book: Book, source: BookSource?): List<BookChapter> {
    val db = AppDbProviders.get()
    // A stored non-empty chapter list wins; an empty one falls through to the later sources.
    db.bookChapterDao.getChapterList(book.bookUrl).takeIf { it.isNotEmpty() }?.let { return it }
    // The list handed over by the opening screen is used only when every chapter carries this
    // book's URL.
    IntentData.chapterList?.takeIf { l -> l.isNotEmpty() && l.all { it.bookUrl == book.bookUrl } }?.let { return it }
    // Chapters read from the source get the book's URL and set its chapter count; they are stored
    // only for a book already in the database.
    return BookChapterLoader.fetchFromSource(book, source).onEach { it.bookUrl = book.bookUrl }.also { toc ->
        book.totalChapterNum = toc.size
        if (db.bookDao.has(book.bookUrl)) db.bookChapterDao.insert(*toc.toTypedArray())
    }
}

/** Stores the place reached in [book] when the book is stored. */
suspend fun saveBookProgress(book: Book, index: Int, pos: Int, title: String?) {
    book.durChapterIndex = index
    book.durChapterPos = pos
    // A null title keeps the previous one. The fields change in memory even when the book is not
    // stored.
    book.durChapterTitle = title ?: book.durChapterTitle
    book.durChapterTime = System.currentTimeMillis()
    val dao = AppDbProviders.get().bookDao
    if (dao.has(book.bookUrl)) dao.update(book)
}

/**
 * Shared playing state: the player's end event advances through next, and skipTo's load job turns
 * a chapter into a play URL before opening the player.
 */
object AudioPlayShared {
    /** What the screen shows besides the player's own status. */
    data class Info(
        val chapterIndex: Int = 0,
        val chapterTitle: String = "",
        val loading: Boolean = false,
        val error: String? = null,
        val lyrics: String? = null,
        val timerMinutes: Int = 0,
    )

    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    val player = StandInMediaPlayer(scope).apply { onEnded = { next() } }
    val status: StateFlow<StandInMediaPlayer.Status> get() = player.status
    private val _info = MutableStateFlow(Info())
    val info: StateFlow<Info> = _info

    @Volatile var book: Book? = null
    @Volatile var bookSource: BookSource? = null
    @Volatile var chapterList: List<BookChapter>? = null
    @Volatile var inBookshelf = false
    @Volatile var durChapterIndex = 0
    /**
     * Empty while a chapter is loading or after stop; open treats a non-empty value as the book
     * still playing.
     */
    @Volatile var durPlayUrl = ""
    private var loadJob: Job? = null
    private var timerJob: Job? = null

    val durChapter: BookChapter? get() = chapterList?.getOrNull(durChapterIndex)
    /**
     * The player's position in milliseconds, stored as the chapter position.
     */
    val durChapterPos: Int get() = player.positionMs.toInt()
    val positionMs: Long get() = player.positionMs

    /** Chapters open to a simulated reading: so many a day from its start. */
    val simulatedChapterSize: Int
        get() {
            val size = chapterList?.size ?: 0
            val c = book?.config?.takeIf { it.readSimulating } ?: return size
            val days = runCatching { ChronoUnit.DAYS.between(LocalDate.parse(c.startDate), LocalDate.now()) }.getOrDefault(0L)
            // Example: start chapter 10, two chapters a day, begun three days ago gives 10 + 4 × 2
            // = 18, capped at the list size. An unreadable start date counts as day 0.
            return ((c.startChapter ?: 0) + (days + 1) * c.dailyChapters).toInt().coerceIn(0, size)
        }

    /** Opens [book] at chapter [index] and [pos] ms; the book already playing goes on, its shelf state read again. */
    suspend fun open(book: Book, index: Int?, pos: Int?) {
        val db = AppDbProviders.get()
        val stored = db.bookDao.getBook(book.bookUrl)
        inBookshelf = stored != null && !stored.isNotShelf
        // Reopening the playing book without an index only refreshes its notShelf type from the
        // shelf state and keeps playback going.
        if (this.book?.bookUrl == book.bookUrl && index == null && durPlayUrl.isNotEmpty()) {
            this.book?.run { if (inBookshelf) removeType(BookType.notShelf) else addType(BookType.notShelf) }
            return
        }
        // The stored copy is preferred, so its saved place is used unless index or pos override
        // it.
        val b = stored ?: book
        bookSource = if (b.isLocal) null else db.bookSourceDao.getBookSource(b.origin)
        // Clearing the list makes skipTo load the chapters of the new book.
        chapterList = null
        index?.let { b.durChapterIndex = it }
        pos?.let { b.durChapterPos = it }
        resetData(b)
    }

    /** Plays [book] from its stored place, with the current [bookSource] and [chapterList]. */
    fun resetData(book: Book) {
        // The previous book's place is saved before it is replaced.
        saveRead()
        this.book = book
        player.release()
        skipTo(book.durChapterIndex, book.durChapterPos)
    }

    fun skipTo(index: Int, pos: Int = 0) {
        val b = book ?: return
        // A newer skip cancels the load still running, so only the last chosen chapter gets
        // played.
        loadJob?.cancel()
        durChapterIndex = index
        durPlayUrl = ""
        player.release()
        _info.update { it.copy(chapterIndex = index, loading = true, error = null, lyrics = null) }
        loadJob = scope.launch {
            runCatching {
                val toc = chapterList ?: loadBookChapters(b, bookSource).also { chapterList = it }
                val chapter = toc.getOrNull(index) ?: error("No chapter ${index + 1}")
                _info.update { it.copy(chapterTitle = chapter.title) }
                // Lines are trimmed and empty ones dropped. The first line must be the play URL;
                // empty content makes first() throw, which shows as the error.
                val lines = BookChapterLoader.loadContent(b, chapter, bookSource).lines().map { it.trim() }.filter { it.isNotEmpty() }
                // A chapter URL containing "://" is the base for relative addresses; otherwise the
                // book's toc URL is used.
                val url = AnalyzeUrlCore(lines.first(), baseUrl = chapter.url.takeIf { "://" in it } ?: b.tocUrl, source = bookSource,
                    ruleData = b, chapter = chapter)
                durPlayUrl = url.url
                saveBookProgress(b, index, pos, chapter.title)
                // Only lines after the first that start with "[" count as lyrics; none gives null.
                _info.update { it.copy(loading = false, lyrics = lines.drop(1).filter { l -> l.startsWith("[") }.joinToString("\n").ifEmpty { null }) }
                player.open(url.url, url.headers, pos.toLong())
            }.onFailure { e ->
                if (e is CancellationException) return@onFailure
                AppLog.put("音频加载失败\n$e", e)
                _info.update { it.copy(loading = false, error = e.message ?: e.toString()) }
            }
        }
    }

    fun togglePlay() = if (status.value.playing) player.pause() else player.play()

    fun adjustProgress(pos: Int) = player.seekTo(pos.toLong())

    /**
     * Speeds are kept between 0.5 and 4, so 5 plays at 4.
     */
    fun setSpeed(speed: Float) = player.setSpeed(speed.coerceIn(0.5f, 4f))

    fun prev() {
        if (durChapterIndex > 0) skipTo(durChapterIndex - 1)
    }

    fun next() {
        // The simulated size limits how far playing goes; at that end the player pauses instead of
        // moving on.
        if (durChapterIndex + 1 < simulatedChapterSize) skipTo(durChapterIndex + 1) else player.pause()
    }

    /** Pauses after [minutes] (0 turns the timer off). */
    fun setTimer(minutes: Int) {
        timerJob?.cancel()
        _info.update { it.copy(timerMinutes = minutes) }
        // With 2, the minutes shown go 2, 1, 0 a minute apart, and then the player pauses. Zero or
        // negative minutes start no countdown.
        if (minutes > 0) timerJob = scope.launch {
            for (left in minutes downTo 1) {
                delay(60_000)
                _info.update { it.copy(timerMinutes = left - 1) }
            }
            player.pause()
        }
    }

    fun saveRead() {
        val b = book ?: return
        val index = durChapterIndex
        val pos = durChapterPos
        // Index and position are taken at call time, before the launched save runs; a failed save
        // is dropped without a log.
        scope.launch { runCatching { saveBookProgress(b, index, pos, durChapter?.title) } }
    }

    suspend fun saveBookmark(bookmark: Bookmark) = AppDbProviders.get().bookmarkDao.insert(bookmark)

    fun stop() {
        // The place is saved before release, while the player still holds the position.
        saveRead()
        loadJob?.cancel()
        setTimer(0)
        player.release()
        // Clearing the URL makes the next open of the same book load it again.
        durPlayUrl = ""
    }
}
