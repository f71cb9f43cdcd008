/*
 * The audio player screen's model: mirrors the app-wide player (AudioPlayShared) into one UI state
 * and turns the screen's events into player calls. The platform draws the screen through its
 * AudioPlayPlatformProvider.
 */
package io.legado.app.ui.book.audio

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.model.AudioPlayShared
import io.legado.app.model.loadBookChapters
import io.legado.app.ui.root.ScreenModel
import io.legado.app.utils.ProviderRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Everything the player screen draws. On each emission, AudioPlayScreenModel overwrites the book
 * and playback fields from AudioPlayShared, so of this model's own local state only inShelf and
 * peeked survive.
 */
data class AudioPlayUiState(
    val bookName: String = "",
    val chapterTitle: String = "",
    val originName: String = "",
    val origin: String = "",
    val coverUrl: String? = null,
    val progressMs: Long = 0,
    val durationMs: Long = 0,
    val playing: Boolean = false,
    val loading: Boolean = false,
    val speed: Float = 1f,
    val timerMinutes: Int = 0,
    val prevEnabled: Boolean = false,
    val nextEnabled: Boolean = false,
    val inShelf: Boolean = false,
    val lyrics: String? = null,
    val error: String? = null,
    val peeked: Boolean = false,
)

/**
 * Requests the screen sends to AudioPlayScreenModel.dispatch.
 */
sealed interface AudioPlayUiEvent {
    /**
     * chapterIndex and chapterPos go to AudioPlayShared.open unchanged, nulls included.
     */
    data class Init(val book: Book, val chapterIndex: Int?, val chapterPos: Int?) : AudioPlayUiEvent
    data object TogglePlay : AudioPlayUiEvent
    data class Seek(val positionMs: Long) : AudioPlayUiEvent
    data class SetSpeed(val speed: Float) : AudioPlayUiEvent
    data class SetTimer(val minutes: Int) : AudioPlayUiEvent
    data object Prev : AudioPlayUiEvent
    data object Next : AudioPlayUiEvent
    data class CoverChosen(val path: String) : AudioPlayUiEvent
    data class UpdateInShelf(val inShelf: Boolean) : AudioPlayUiEvent
}

/**
 * Chooses what panelContent draws when the side panel is open.
 */
enum class AudioPlaySidePanelKind { TOC, REVIEW }

/** The overflow menu's entries, in menu order; [hasLogin] shows the login entry. */
class AudioPlayOverflowActions(
    val login: () -> Unit,
    val copyPlayUrl: () -> Unit,
    val sourceVariable: () -> Unit,
    val bookVariable: () -> Unit,
    val editSource: () -> Unit,
    val bookmark: () -> Unit,
    val log: () -> Unit,
    val hasLogin: Boolean,
)

/** Draws the player; the arguments are passed in this order. */
interface AudioPlayPlatformProvider {
    @Composable
    fun Content(
        state: AudioPlayUiState,
        onExit: () -> Unit,
        onChangeSource: () -> Unit,
        onOpenToc: () -> Unit,
        onEditSource: (String) -> Unit,
        onReview: () -> Unit,
        overflowActions: AudioPlayOverflowActions,
        dispatch: (AudioPlayUiEvent) -> Unit,
        sidePanelWidth: Dp,
        panelOpen: Boolean,
        panelKind: AudioPlaySidePanelKind?,
        panelContent: @Composable (AudioPlaySidePanelKind) -> Unit,
        onClosePanel: () -> Unit,
        onCoverClick: () -> Unit,
    )
}

/**
 * The registry from which a platform's AudioPlayPlatformProvider is obtained.
 */
object AudioPlayPlatformProviders : ProviderRegistry<AudioPlayPlatformProvider>()

/**
 * Turns screen events into calls on the app-wide player and merges the player's flows with a
 * little local state into one UiState flow. onCleared must run when the screen goes away: it saves
 * read progress and stops the model's coroutines.
 */
class AudioPlayScreenModel : ScreenModel {
    /**
     * SupervisorJob keeps one failed task from cancelling the other launches. Dispatchers.Default
     * runs the Init and CoverChosen work off the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val local = MutableStateFlow(AudioPlayUiState())
    /**
     * AudioPlayShared is a single object, so every instance of this model reads and drives the
     * same player.
     */
    private val shared = AudioPlayShared

    /**
     * Recomputed whenever local, status or info emits. shared.book is read at that moment rather
     * than observed, so a book change appears with the next emission of one of the three flows.
     * stateIn with Eagerly starts collecting at construction, so state is current before anyone
     * collects it.
     */
    val state: StateFlow<AudioPlayUiState> = combine(local, shared.status, shared.info) { l, s, i ->
        val book = shared.book
        // With 10 simulated chapters, index 0 disables Previous and index 9 disables Next. Loading
        // is on if either the info or the status reports it, and an info error takes precedence
        // over a status error.
        l.copy(
            bookName = book?.name.orEmpty(), chapterTitle = i.chapterTitle, originName = book?.originName.orEmpty(),
            origin = book?.origin.orEmpty(), coverUrl = book?.displayCover, progressMs = s.positionMs, durationMs = s.durationMs,
            playing = s.playing, loading = i.loading || s.buffering, speed = s.speed, timerMinutes = i.timerMinutes,
            prevEnabled = i.chapterIndex > 0, nextEnabled = i.chapterIndex + 1 < shared.simulatedChapterSize,
            lyrics = i.lyrics, error = i.error ?: s.error,
        )
    }.stateIn(scope, SharingStarted.Eagerly, AudioPlayUiState())

    /**
     * Plain player commands run directly on the caller's thread. Init and CoverChosen are launched
     * in scope because one suspends and the other touches the database.
     */
    fun dispatch(event: AudioPlayUiEvent) {
        when (event) {
            is AudioPlayUiEvent.Init -> scope.launch {
                shared.open(event.book, event.chapterIndex, event.chapterPos)
                // inShelf is read only after open finishes, so it reflects the book just opened.
                local.value = local.value.copy(inShelf = shared.inBookshelf)
            }
            AudioPlayUiEvent.TogglePlay -> shared.togglePlay()
            is AudioPlayUiEvent.Seek -> shared.adjustProgress(event.positionMs.toInt())
            is AudioPlayUiEvent.SetSpeed -> shared.setSpeed(event.speed)
            is AudioPlayUiEvent.SetTimer -> shared.setTimer(event.minutes)
            // Prev and Next go straight to the player; it is up to the screen to respect
            // prevEnabled and nextEnabled.
            AudioPlayUiEvent.Prev -> shared.prev()
            AudioPlayUiEvent.Next -> shared.next()
            is AudioPlayUiEvent.CoverChosen -> scope.launch {
                // With no book open, the chosen cover is ignored.
                val book = shared.book ?: return@launch
                book.customCoverUrl = event.path
                // The database row is updated only if the book is already stored; otherwise the
                // custom cover stays on the in-memory book.
                AppDbProviders.get().bookDao.run { if (has(book.bookUrl)) update(book) }
                local.value = local.value.copy(coverUrl = event.path)
            }
            is AudioPlayUiEvent.UpdateInShelf -> local.value = local.value.copy(inShelf = event.inShelf)
        }
    }

    /**
     * Stores a UI-only flag in local state. Because combine copies local first, the flag survives
     * every player update.
     */
    fun setPeeked(peeked: Boolean) {
        local.value = local.value.copy(peeked = peeked)
    }

    /**
     * Prefers the book the player already has open over the argument. The result is stored in
     * shared.chapterList, so the player uses the same list.
     */
    suspend fun loadChapterList(book: Book): List<BookChapter> =
        loadBookChapters(shared.book ?: book, shared.bookSource).also { shared.chapterList = it }

    /**
     * Loads only when the shared list is null or empty; a non-empty list is left as it is.
     */
    suspend fun ensureChapterList(book: Book) {
        if (shared.chapterList.isNullOrEmpty()) loadChapterList(book)
    }

    /**
     * Read progress is saved before the scope is cancelled; any Init or CoverChosen still running
     * is cancelled with it.
     */
    override fun onCleared() {
        shared.saveRead()
        scope.cancel()
    }
}
