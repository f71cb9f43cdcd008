/*
 * Covers of one book found in the enabled sources: results of the same name (and author, when
 * known) that have a cover, one per cover URL. The search starts at once.
 */
package io.legado.app.ui.book.changecover

import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.SearchBook
import io.legado.app.model.webBook.WebBook
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.RouteResultPayload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import io.legado.app.ui.bookshelf.localBookCoverSlot
import io.legado.app.ui.bookshelf.toCoverBook
import io.legado.app.ui.root.ChangeCoverOnDispose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Runs one cover search per instance. `dataFlow` collects the hits, and `searchState` is true
 * while a run is going. The search starts in `init`, so building the object starts network work.
 * Call `onCleared` to stop it.
 */
class ChangeCoverViewModelShared(private val name: String, private val author: String) {
    /**
     * `SupervisorJob` keeps one failing source coroutine from cancelling its siblings or the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * This is the current run. `startOrStopSearch` checks it to decide whether to cancel or to
     * start.
     */
    private var job: Job? = null
    val dataFlow = MutableStateFlow<List<SearchBook>>(emptyList())
    val searchState = MutableStateFlow(false)

    init {
        startOrStopSearch()
    }

    /**
     * This toggles the search. A live run is cancelled, and `searchState` is reset here, because
     * the cancelled coroutine never reaches its own reset. Otherwise a new run starts. `dataFlow`
     * is not cleared, so results from an earlier run stay and merge with the new ones.
     */
    fun startOrStopSearch() {
        if (job?.isActive == true) {
            job?.cancel()
            searchState.value = false
            return
        }
        val platform = ChangeCoverPlatformProviders.get()
        // When the cleaned author is empty, hits of any author are kept.
        val wanted = platform.cleanAuthor(author)
        job = scope.launch {
            searchState.value = true
            // Every source coroutine is launched at once, but at most `threadCount` of them search
            // at the same time.
            val permits = Semaphore(platform.threadCount)
            AppDbProviders.get().bookSourceDao.all().filter { it.enabled && !it.searchUrl.isNullOrBlank() }.map { source ->
                launch {
                    // A source whose search throws counts as having no hits.
                    val found = permits.withPermit { runCatching { WebBook.searchBook(source, name) }.getOrDefault(emptyList()) }
                    val covers = found.filter {
                        // A hit is kept only if its name is equal to `name`, its cover URL is not
                        // blank, and its cleaned author equals `wanted`. The author check is
                        // skipped when `wanted` is empty.
                        it.name == name && !it.coverUrl.isNullOrBlank() && (wanted.isEmpty() || platform.cleanAuthor(it.author) == wanted)
                    }
                    // The merge is an atomic update. `distinctBy` keeps the first entry per cover
                    // URL, so a cover already listed wins. For example, [A(x)] plus [B(x), C(y)]
                    // gives [A(x), C(y)].
                    dataFlow.update { list -> (list + covers).distinctBy { it.coverUrl } }
                }
            }.forEach { it.join() }
            searchState.value = false
        }
    }

    fun onCleared() = scope.cancel()
}

/** Overlay "change_cover" (payload the book name, title its author): the picked cover goes back as ChangeCover. */
@Composable
fun ChangeCoverOverlayContent(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    // The model is keyed on the overlay key, so each overlay instance gets its own model and
    // search. A null title becomes an empty author, which turns off the author check.
    val vm = remember(overlay.key) { ChangeCoverViewModelShared(overlay.payload, overlay.title.orEmpty()) }
    // The effect is keyed on `vm`, so its dispose handler comes from `ChangeCoverOnDispose` and is
    // set up again only when the model changes.
    DisposableEffect(vm) { ChangeCoverOnDispose(vm) }
    val cover = localBookCoverSlot.current
    ChangeCoverDialog(
        vm,
        {
            // The result is emitted before the overlay is dismissed.
            navigator.emitOverlayResult("change_cover", RouteResultPayload.ChangeCover(it))
            navigator.dismissOverlay(overlay.key)
        },
        { navigator.dismissOverlay(overlay.key) },
    ) { item, modifier -> cover(remember(item) { item.toCoverBook(false) }, modifier, false, 0) }
}
