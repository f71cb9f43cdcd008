/*
 * Turns each emitted reader state into one event dispatched to the screen model, so the shared
 * state flow drives the model. Loading requests a load. Content and Url both become a
 * web-content-ready event carrying a web view config and the chapter: Content supplies its base
 * URL and its HTML as the script, while Url supplies its URL and header map. Error becomes a
 * load-error event with its message and chapter.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.rss.ReadRssScreenModel
import io.legado.app.ui.book.rss.ReadRssUiEvent
import io.legado.app.ui.browser.WebViewConfig
import io.legado.app.ui.rss.ReadRssUiState
import kotlinx.coroutines.flow.FlowCollector

internal class ReadRssStateCollector(
    private val screenModel: ReadRssScreenModel,
) : FlowCollector<ReadRssUiState> {
    override suspend fun emit(value: ReadRssUiState) {
        when (value) {
            ReadRssUiState.Loading -> screenModel.dispatch(ReadRssUiEvent.Load)
            is ReadRssUiState.Content ->
                screenModel.dispatch(
                    ReadRssUiEvent.WebContentReady(
                        config =
                            WebViewConfig(
                                url = value.baseUrl,
                                headerMap =
                                    buildMap {
                                        // The headers stay empty when there is no user agent;
                                        // otherwise they hold only the User-Agent entry.
                                        value.userAgent?.let { put("User-Agent", it) }
                                    },
                                html = value.html,
                            ),
                        chapter = value.chapter,
                    ),
                )

            is ReadRssUiState.Url ->
                screenModel.dispatch(
                    ReadRssUiEvent.WebContentReady(
                        config =
                            WebViewConfig(
                                url = value.url,
                                headerMap = value.headerMap,
                            ),
                        chapter = value.chapter,
                    ),
                )

            is ReadRssUiState.Error ->
                screenModel.dispatch(
                    ReadRssUiEvent.LoadError(
                        message = value.message,
                        chapter = value.chapter,
                    ),
                )
        }
    }
}
