/*
 * The debug screen's state and actions, and the model that runs a source through model.Debug and
 * collects its log and the page source of each step.
 */
package io.legado.app.ui.book.source.debug

import io.legado.app.data.AppDbProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.source.exploreKinds
import io.legado.app.model.Debug
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * helpVisible stays true until the first run. textMy keeps its default unless the source's search
 * rule has a non-blank check keyword. textFx stays empty until refreshExplore sets it.
 */
data class BookSourceDebugUiState(
    val query: String = "",
    val logs: List<String> = emptyList(),
    val loading: Boolean = false,
    val helpVisible: Boolean = true,
    val textMy: String = "我的",
    val textFx: String = "",
)

interface BookSourceDebugUiActions {
    fun onBack()
    fun onQueryChange(query: String)
    fun onSearchFocusChanged(focused: Boolean)
    fun onSubmitQuery()
    fun onShowSearchSrc()
    fun onShowBookSrc()
    fun onShowTocSrc()
    fun onShowContentSrc()
    fun onShowReviewSrc()
    fun onRefreshExplore()
    fun onShowHelp()
    fun onChipMyClick()
    fun onChipSystemClick()
    fun onChipFxClick()
    fun onChipFxLongClick()
    fun onChipDetailClick()
    fun onChipTocClick()
    fun onChipContentClick()
}

/**
 * SupervisorJob means a failure in one launched job does not cancel the model's other jobs; all
 * work runs on the IO dispatcher.
 */
class BookSourceDebugModel(private val sourceUrl: String) : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val _state = MutableStateFlow(BookSourceDebugUiState())
    val state: StateFlow<BookSourceDebugUiState> = _state
    /** The last page of each step of the last run, by step name. */
    @Volatile
    var pages: Map<String, String> = emptyMap()
        private set
    /**
     * The current debug run; the next start cancels it.
     */
    private var job: Job? = null

    init {
        // Fills the chip labels as soon as the model is created.
        refreshExplore()
    }

    fun update(change: (BookSourceDebugUiState) -> BookSourceDebugUiState) = _state.update(change)

    /**
     * A blank query, including a blank current query when none is passed, starts nothing.
     */
    fun start(query: String = _state.value.query) {
        if (query.isBlank()) return
        // The previous run is cancelled before the log is cleared, so lines from two runs do not
        // mix.
        job?.cancel()
        _state.update { it.copy(query = query, logs = emptyList(), loading = true, helpVisible = false) }
        job = scope.launch {
            val source = AppDbProviders.get().bookSourceDao.getBookSource(sourceUrl)
            // If the source is missing, the log gets a single line and pages keeps the last run's
            // result.
            if (source == null) _state.update { it.copy(logs = listOf("No source $sourceUrl")) }
            else pages = Debug.run(source, query) { line -> _state.update { it.copy(logs = it.logs + line) } }
            // Runs after either branch, so loading turns off once a run finishes.
            _state.update { it.copy(loading = false) }
        }
    }

    /** The search chip's keyword and the explore chip's first explore entry. */
    fun refreshExplore() = scope.launch {
        // If the source is missing, the chips keep their current text.
        val source = AppDbProviders.get().bookSourceDao.getBookSource(sourceUrl) ?: return@launch
        // Picks the first explore kind whose URL is not blank and formats it as "title::url". An
        // exception gives "ERROR: <message>"; if no kind has a URL, the result is "ERROR: no
        // explore URL".
        val fx = runCatching { source.exploreKinds().firstOrNull { !it.url.isNullOrBlank() }?.let { "${it.title}::${it.url}" } }
            .getOrElse { "ERROR: ${it.message}" } ?: "ERROR: no explore URL"
        // A blank or missing check keyword keeps the previous textMy.
        _state.update { s -> s.copy(textFx = fx, textMy = source.ruleSearch?.checkKeyWord?.takeIf { it.isNotBlank() } ?: s.textMy) }
    }

    /**
     * Cancelling the scope also stops any debug run still in progress.
     */
    override fun onCleared() = scope.cancel()
}
