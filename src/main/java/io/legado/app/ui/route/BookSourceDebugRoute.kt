/*
 * The book source debug screen (AppRoute.BookSourceDebug): runs the typed query through the source
 * and shows the log; the menu shows the page source of each step.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.book.source.debug.BookSourceDebugModel
import io.legado.app.ui.book.source.debug.BookSourceDebugScreen
import io.legado.app.ui.book.source.debug.BookSourceDebugUiActions
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.widget.dialog.TextDialog

@Composable
fun BookSourceDebugRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The cast assumes this composable only receives AppRoute.BookSourceDebug.
    val url = (entry.route as AppRoute.BookSourceDebug).sourceUrl
    // The store lookup sits inside remember(entry), so it runs once per entry, not on every
    // recomposition.
    val model = remember(entry) { screenModelStore.getOrCreateTyped(entry) { BookSourceDebugModel(url) } }
    val state by model.state.collectAsState()
    // Holds the step name and its page source while the dialog is open; null closes it.
    var page by remember { mutableStateOf<Pair<String, String>?>(null) }
    val actions = remember(model) {
        object : BookSourceDebugUiActions {
            fun show(step: String) {
                // Looks up the page that the last run kept for this step. If there is none, it
                // toasts and sets page to null, which also closes any open dialog.
                page = model.pages[step]?.let { step to it } ?: run { Toasters.get().toast("No $step page in the last run"); null }
            }
            /**
             * Strips one leading "++", then one leading "--", then prefixes the result with p. For
             * example, query "++abc" with p "--" starts a run with "--abc". A blank remainder only
             * puts p into the query box, without starting a run.
             */
            fun prefixed(p: String) {
                val q = model.state.value.query.removePrefix("++").removePrefix("--")
                if (q.isBlank()) model.update { it.copy(query = p) } else model.start(p + q)
            }
            override fun onBack() { navigator.pop() }
            override fun onQueryChange(query: String) = model.update { it.copy(query = query) }
            override fun onSearchFocusChanged(focused: Boolean) = model.update { it.copy(helpVisible = focused) }
            override fun onSubmitQuery() = model.start()
            /**
             * A query containing "::" is treated as an explore query, so the explore page is
             * shown; any other query shows the search page.
             */
            override fun onShowSearchSrc() = show(if ("::" in model.state.value.query) "explore" else "search")
            override fun onShowBookSrc() = show("info")
            override fun onShowTocSrc() = show("toc")
            override fun onShowContentSrc() = show("content")
            override fun onShowReviewSrc() = show("review")
            override fun onRefreshExplore() { model.refreshExplore() }
            override fun onShowHelp() = model.update { it.copy(helpVisible = true) }
            override fun onChipMyClick() = model.start(model.state.value.textMy)
            /**
             * Starts a run with this fixed literal as the query, not with typed text.
             */
            override fun onChipSystemClick() = model.start("系统")
            override fun onChipFxClick() = model.start(model.state.value.textFx)
            /**
             * A long press only copies the explore text into the query box; unlike a click, it
             * starts no run.
             */
            override fun onChipFxLongClick() = model.update { it.copy(query = it.textFx) }
            override fun onChipDetailClick() = model.start()
            override fun onChipTocClick() = prefixed("++")
            override fun onChipContentClick() = prefixed("--")
        }
    }
    BookSourceDebugScreen(state, actions)
    // The dialog's title is the step name. Dismissing it clears page.
    page?.let { (step, html) -> TextDialog(title = step, content = html, onDismiss = { page = null }) }
}
