/*
 * The RSS article screen's model: takes the article's web content as it becomes ready and turns
 * its page into blocks of text, links and images (the program has no page engine; see ui.browser).
 */
package io.legado.app.ui.book.rss

import io.legado.app.data.entities.BookChapter
import io.legado.app.ui.browser.LoadedPage
import io.legado.app.ui.browser.WebViewConfig
import io.legado.app.ui.browser.WebViewLoadState
import io.legado.app.ui.browser.loadPage
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal sealed interface ReadRssUiEvent {
    data object Load : ReadRssUiEvent
    data class WebContentReady(val config: WebViewConfig, val chapter: BookChapter?) : ReadRssUiEvent
    data class LoadError(val message: String, val chapter: BookChapter?) : ReadRssUiEvent
}

/**
 * loading is true from the start, so the first frame shows progress before any event.
 */
internal data class ReadRssUiState(
    val loading: Boolean = true,
    val config: WebViewConfig? = null,
    val page: LoadedPage? = null,
    val error: String? = null,
    val currArticle: BookChapter? = null,
)

internal class ReadRssScreenModel : ScreenModel {
    /**
     * SupervisorJob keeps one failed page job from cancelling the scope and later loads.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(ReadRssUiState())
    val state: StateFlow<ReadRssUiState> = _state
    private var pageJob: Job? = null

    fun dispatch(event: ReadRssUiEvent) {
        when (event) {
            // Load clears the error but keeps the page already shown.
            ReadRssUiEvent.Load -> _state.update { it.copy(loading = true, error = null) }
            is ReadRssUiEvent.LoadError -> _state.update { it.copy(loading = false, error = event.message, currArticle = event.chapter) }
            is ReadRssUiEvent.WebContentReady -> {
                // Config and article are shown at once; loading stays as it was until the page job
                // ends.
                _state.update { it.copy(config = event.config, currArticle = event.chapter) }
                // A newer content cancels the older page job, so only the latest content is being
                // turned into a page.
                pageJob?.cancel()
                pageJob = scope.launch {
                    val c = event.config
                    runCatching { loadPage(WebViewLoadState(c.url, c.headerMap, c.html)) }
                        .onSuccess { p -> _state.update { it.copy(loading = false, page = p, error = null) } }
                        .onFailure { e ->
                            if (e is CancellationException) throw e
                            _state.update { it.copy(loading = false, error = e.message ?: e.toString()) }
                        }
                }
            }
        }
    }

    override fun onCleared() = scope.cancel()
}
