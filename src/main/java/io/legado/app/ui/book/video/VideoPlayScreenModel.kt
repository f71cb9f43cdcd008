/*
 * The video player's model: the book's chapters, the chapter playing and its play URLs (one line
 * of the chapter's content each, "name$url" naming a resolution), the place reached (saved to the
 * book) and the screen's switches. The platform's controller plays what [playRequest] asks for.
 */
package io.legado.app.ui.book.video

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource
import io.legado.app.data.entities.Bookmark
import io.legado.app.data.entities.VideoResolution
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.help.book.BookHelpShared
import io.legado.app.help.book.isLocal
import io.legado.app.help.book.isNotShelf
import io.legado.app.help.book.removeType
import io.legado.app.help.book.BookType
import io.legado.app.help.coroutine.Coroutine
import io.legado.app.model.analyzeRule.AnalyzeUrlCore
import io.legado.app.model.chapter.ChapterLoadState
import io.legado.app.model.loadBookChapters
import io.legado.app.model.saveBookProgress
import io.legado.app.ui.root.ScreenModel
import io.legado.app.utils.toDurationTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What to play: [tick] tells a reload of the same URL apart. */
data class VideoPlayRequest(val url: String, val headers: Map<String, String>, val startMs: Long, val tick: Int)

/**
 * This model holds the video screen's state and turns user events into playRequest values.
 * Whichever controller is attached collects those requests.
 */
class VideoPlayScreenModel : ScreenModel {
    /**
     * The supervisor job keeps one failed load from cancelling the scope. onCleared cancels the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(VideoPlayUiState())
    val state: StateFlow<VideoPlayUiState> = _state
    /**
     * The value stays null until the first play. After that, each call to play replaces it with a
     * request that has a higher tick.
     */
    private val _playRequest = MutableStateFlow<VideoPlayRequest?>(null)
    val playRequest: StateFlow<VideoPlayRequest?> = _playRequest
    var book: Book? = null
        private set
    private var source: BookSource? = null
    /**
     * Only one chapter load runs at a time, and openChapter cancels the previous one.
     */
    private var loadJob: Job? = null

    /** Set by the route: the controller playing this screen's video. */
    var controller: VideoPlayerController? = null

    /**
     * ShowBook and PlayDirect both end in a playRequest. The other two events only change the
     * state.
     */
    fun dispatch(event: VideoPlayUiEvent) {
        when (event) {
            is VideoPlayUiEvent.ShowBook -> scope.launch {
                val db = AppDbProviders.get()
                // The stored copy is preferred over the book in the event, so saved progress and
                // shelf flags are used when they exist.
                val stored = db.bookDao.getBook(event.book.bookUrl)
                val b = stored ?: event.book
                book = b
                // Local books have no source. Chapter loading and URL analysis then get a null
                // source.
                source = if (b.isLocal) null else db.bookSourceDao.getBookSource(b.origin)
                // The book counts as on the shelf only when it is stored and not marked notShelf.
                _state.update { it.copy(bookName = b.name, inShelf = stored != null && !stored.isNotShelf, isDirect = false) }
                // An explicit chapter or position in the event wins over the saved one. For
                // example, with chapterIndex null and durChapterIndex 3, chapter 3 opens at the
                // event's chapterPos if one is given, otherwise at durChapterPos. The position is
                // milliseconds, as saveProgress writes it.
                openChapter(event.chapterIndex ?: b.durChapterIndex, (event.chapterPos ?: b.durChapterPos).toLong())
            }
            is VideoPlayUiEvent.ShowError -> _state.update { it.copy(loadState = ChapterLoadState.Error(event.message)) }
            is VideoPlayUiEvent.PlayDirect -> {
                // A direct URL plays with no headers from 0. Setting isDirect also turns off
                // progress saving and makes refresh replay the URL.
                _state.update { it.copy(bookName = event.target.title.orEmpty(), isDirect = true, loadState = ChapterLoadState.Idle) }
                play(event.target.url, emptyMap(), 0)
            }
            is VideoPlayUiEvent.UpdateInShelf -> _state.update { it.copy(inShelf = event.inShelf) }
        }
    }

    private fun play(url: String, headers: Map<String, String>, startMs: Long) {
        // The tick grows with each request, 1, then 2, and so on. Two requests with the same URL
        // and start therefore differ, and the StateFlow does not drop the second as equal.
        _playRequest.value = VideoPlayRequest(url, headers, startMs, (_playRequest.value?.tick ?: 0) + 1)
    }

    /**
     * Progress of the chapter being left is saved first, while curChapterIndex still points at it.
     * Only then does the index change.
     */
    fun openChapter(index: Int, startMs: Long = 0, reload: Boolean = false) {
        val b = book ?: return
        saveProgress()
        loadJob?.cancel()
        _state.update { it.copy(curChapterIndex = index, loadState = ChapterLoadState.Loading) }
        loadJob = scope.launch {
            runCatching {
                // A table of contents already in state is reused. Otherwise it is loaded once and
                // stored in the update below.
                val toc = _state.value.chapters.ifEmpty { loadBookChapters(b, source) }
                // The error message numbers chapters from 1, so index 4 reports "No chapter 5".
                val chapter = toc.getOrNull(index) ?: error("No chapter ${index + 1}")
                // On reload, the cached content is deleted so that loadContent fetches it again.
                if (reload) BookHelpShared.delContent(b, chapter)
                val resolutions = BookChapterLoader.loadContent(b, chapter, source).lines().map { it.trim() }.filter { it.isNotEmpty() }
                    .mapIndexed { i, line ->
                        val (name, u) = if ('$' in line) line.substringBefore('$') to line.substringAfter('$') else "Line ${i + 1}" to line
                        VideoResolution(name, u)
                    }
                if (resolutions.isEmpty()) error("No video in ${chapter.title}")
                _state.update {
                    it.copy(
                        chapters = toc, displayTitles = toc.map { c -> c.title }, chapterSize = toc.size, loadState = ChapterLoadState.Idle,
                        resolutions = resolutions, hasMultiResolution = resolutions.size > 1, currentResolutionIndex = 0,
                    )
                }
                // Progress is saved with the new chapter and the requested start before playing,
                // so opening a chapter counts as reaching it.
                saveBookProgress(b, index, startMs.toInt(), chapter.title)
                // The first resolution is played from the requested start.
                playResolution(0, startMs)
            }.onFailure { e ->
                if (e is kotlinx.coroutines.CancellationException) throw e
                AppLog.put("视频加载失败\n$e", e)
                _state.update { it.copy(loadState = ChapterLoadState.Error(e.message ?: e.toString())) }
            }
        }
    }

    /**
     * An index outside the resolutions is ignored and nothing plays.
     */
    private fun playResolution(i: Int, startMs: Long) {
        val r = _state.value.resolutions.getOrNull(i) ?: return
        val chapter = _state.value.chapters.getOrNull(_state.value.curChapterIndex)
        // The resolution URL is analysed against the chapter URL when it is absolute, meaning it
        // contains "://". Otherwise the book's tocUrl is used. The analysed URL supplies both the
        // final URL and the headers.
        val url = AnalyzeUrlCore(r.url, baseUrl = chapter?.url?.takeIf { "://" in it } ?: book?.tocUrl, source = source, ruleData = book, chapter = chapter)
        _state.update { it.copy(currentResolutionIndex = i) }
        play(url.url, url.headers, startMs)
    }

    /**
     * Switching resolution keeps the current position, or 0 when no controller is attached.
     */
    fun selectResolution(i: Int) = playResolution(i, controller?.positionMs ?: 0)

    /**
     * Without an attached controller these do nothing.
     */
    fun onPlayPause() = controller?.playPause() ?: Unit
    fun onSeekBack() = controller?.seekBack() ?: Unit
    fun onSeekForward() = controller?.seekForward() ?: Unit
    /**
     * Each call opens from position 0. There is no move before the first chapter or past the last.
     */
    fun onPrevChapter() = _state.value.curChapterIndex.let { if (it > 0) openChapter(it - 1) }
    fun onNextChapter() = _state.value.curChapterIndex.let { if (it + 1 < _state.value.chapterSize) openChapter(it + 1) }
    /**
     * When playback ends, the next chapter opens. On the last chapter nothing happens.
     */
    fun onPlaybackEnded() = onNextChapter()
    /**
     * A direct URL is replayed from 0 with the same headers. A chapter is reopened at the current
     * position with its cached content cleared.
     */
    fun refresh() = if (_state.value.isDirect) _playRequest.value?.let { play(it.url, it.headers, 0) } ?: Unit
    else openChapter(_state.value.curChapterIndex, controller?.positionMs ?: 0, reload = true)

    fun setControlsVisible(v: Boolean) = _state.update { it.copy(controlsVisible = v) }
    fun toggleLock() = _state.update { it.copy(isLocked = !it.isLocked) }
    fun setFullScreen(v: Boolean) = _state.update { it.copy(isFullScreen = v) }

    /**
     * The book is cleared of notShelf and then updated or inserted, together with the chapters
     * loaded so far. After that the state is marked as on the shelf.
     */
    fun addToShelf() {
        val b = book ?: return
        scope.launch {
            val db = AppDbProviders.get()
            b.removeType(BookType.notShelf)
            if (db.bookDao.has(b.bookUrl)) db.bookDao.update(b) else db.bookDao.insert(b)
            db.bookChapterDao.insert(*_state.value.chapters.toTypedArray())
            dispatch(VideoPlayUiEvent.UpdateInShelf(true))
        }
    }

    /**
     * The bookmark is only staged in pendingBookmark. Its position is stored in milliseconds, and
     * bookText shows it as a formatted time.
     */
    fun buildBookmark() {
        val b = book ?: return
        val s = _state.value
        val pos = controller?.positionMs ?: 0
        _state.update {
            it.copy(pendingBookmark = Bookmark(bookName = b.name, bookAuthor = b.author).apply {
                chapterIndex = s.curChapterIndex
                chapterPos = pos.toInt()
                chapterName = s.displayTitles.getOrElse(s.curChapterIndex) { "" }
                bookText = pos.toDurationTime()
            })
        }
    }

    /**
     * The pending bookmark is cleared either way. A null bookmark means nothing is stored.
     */
    fun saveBookmark(bookmark: Bookmark?) {
        _state.update { it.copy(pendingBookmark = null) }
        if (bookmark != null) scope.launch { AppDbProviders.get().bookmarkDao.insert(bookmark) }
    }

    /** The route's controller is gone at [positionMs]; the next one starts there. */
    fun detach(positionMs: Long) {
        // Progress is saved at the given position. The current request is then rewritten to start
        // there, so the next controller's collector opens the same URL at that point. The tick is
        // kept.
        saveProgress(positionMs)
        controller = null
        _playRequest.update { it?.copy(startMs = positionMs) }
    }

    /**
     * Nothing is saved for direct playback or before any chapter list has loaded.
     */
    fun saveProgress(positionMs: Long = controller?.positionMs ?: 0) {
        val b = book ?: return
        val s = _state.value
        if (s.isDirect || s.chapters.isEmpty()) return
        // The position is cut to an Int of milliseconds, which holds up to about 596 hours.
        val pos = positionMs.toInt()
        // This coroutine is not a child of scope, so onCleared's scope.cancel does not stop the
        // save.
        Coroutine.async { saveBookProgress(b, s.curChapterIndex, pos, s.displayTitles.getOrNull(s.curChapterIndex)) }
    }

    /**
     * Progress is saved before the scope is cancelled, while a controller can still report its
     * position.
     */
    override fun onCleared() {
        controller?.let { saveProgress(it.positionMs) }
        scope.cancel()
    }
}
