/*
 * Loads RSS chapter content for a book and publishes it as a read-only StateFlow of
 * ReadRssUiState. loadContent resets the state to Loading, then on the IO dispatcher maps each
 * RssContentResult variant one-to-one onto the matching UI state.
 */
package io.legado.app.ui.rss

import io.legado.app.data.entities.Book
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.model.rss.RssContentResult
import io.legado.app.model.rss.RssHelp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ReadRssViewModelShared(
  private val scope: CoroutineScope,
) {
  /**
   * Starts as Loading until the first load finishes.
   */
  private val _state = MutableStateFlow<ReadRssUiState>(ReadRssUiState.Loading)
  val state: StateFlow<ReadRssUiState> = _state.asStateFlow()

  private var loadJob: Job? = null

  fun loadContent(book: Book, chapterIndex: Int) {
    // Set synchronously before launching, so collectors stop showing any previous result at once.
    loadJob?.cancel()
    _state.value = ReadRssUiState.Loading
    loadJob = scope.launch {
      val result = withContext(ioDispatcher) {
        RssHelp.loadRssContent(book, chapterIndex)
      }
      // The when covers all three result types.
      _state.value = when (result) {
        is RssContentResult.Content ->
          ReadRssUiState.Content(result.html, result.baseUrl, result.userAgent, result.chapter)
        is RssContentResult.Url ->
          ReadRssUiState.Url(result.url, result.headerMap, result.userAgent, result.chapter)
        is RssContentResult.Error ->
          ReadRssUiState.Error(result.message, result.chapter)
      }
    }
  }

}
