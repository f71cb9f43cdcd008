/*
 * The back stack of routes, the results a popped route hands to the one below it, and the dialog
 * overlays shown above the routes. Every change is thread-safe, so IO coroutines may push and pop.
 */
package io.legado.app.ui.root

import androidx.lifecycle.Lifecycle
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.BookSource
import io.legado.app.ui.book.searchContent.SearchResult
import io.legado.app.utils.ProviderRegistry
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

@JvmInline
value class RouteEntryId(val value: Long)

/** One back-stack entry. [resultKey] tags what this entry hands back when popped. */
class RouteEntry internal constructor(
    val id: RouteEntryId,
    val route: AppRoute,
    internal val resultKey: String? = null,
    val sharedToken: String? = null,
) {
    internal val results = Channel<RouteResult>(Channel.UNLIMITED)
    internal val lifecycle = MutableStateFlow(Lifecycle.State.CREATED)
    internal val clearedCallbacks = ConcurrentHashMap<Int, () -> Unit>()
}

/** [sharedToken] pairs the new entry with the shared cover it was opened from. */
data class NavOptions(val sharedToken: String? = null)

open class RouteResult(val key: String, val payload: RouteResultPayload? = null) {
    data object StartPeek : RouteResult("start_peek")
    data object EndPeek : RouteResult("end_peek")
    class CoverPick(val path: String) : RouteResult("cover_pick")
}

sealed interface RouteResultPayload {
    data object Ok : RouteResultPayload
    data object Deleted : RouteResultPayload
    data class BookSourceEdit(val source: BookSource?) : RouteResultPayload
    data class ChangeSource(val source: BookSource, val book: Book, val toc: List<BookChapter>) : RouteResultPayload
    data class Toc(val chapterIndex: Int, val chapterPos: Int) : RouteResultPayload
    data class SearchContent(val searchResults: List<SearchResult>, val searchResultIndex: Int) : RouteResultPayload
    data class ChangeChapterContent(val content: String) : RouteResultPayload
    data class GroupSelect(val groupId: Long?) : RouteResultPayload
    data class ChangeCover(val coverUrl: String?) : RouteResultPayload
    data class BookEdited(val book: Book) : RouteResultPayload
}

sealed interface AppOverlay {
    /** [kind] picks the content the overlay host draws; [key] tells this overlay apart for dismissal. */
    data class Dialog(
        val kind: String,
        val payload: String,
        val title: String? = null,
        val sourceOrigin: String? = null,
        val photoToken: String? = null,
    ) : AppOverlay {
        val key: String = "$kind#${overlayKeys.incrementAndGet()}"
    }
}

private val overlayKeys = AtomicLong()

class AppNavigator(initial: List<AppRoute> = listOf(AppRoute.Main)) {
    private val lock = Any()
    private val ids = AtomicLong()
    private val _backStack = MutableStateFlow(initial.map { RouteEntry(RouteEntryId(ids.incrementAndGet()), it) })
    val backStack: StateFlow<List<RouteEntry>> = _backStack.asStateFlow()
    private val _overlays = MutableStateFlow<List<AppOverlay.Dialog>>(emptyList())
    val overlays: StateFlow<List<AppOverlay.Dialog>> = _overlays.asStateFlow()
    private val _overlayResults = MutableSharedFlow<RouteResult>(extraBufferCapacity = 16)
    val overlayResults: Flow<RouteResult> = _overlayResults

    /** The top entry's lifecycle ceiling: RESUMED while the window has focus, lower when it has not. */
    @Volatile
    internal var windowLifecycle: Lifecycle.State = Lifecycle.State.RESUMED
        set(value) {
            field = value
            syncLifecycles()
        }

    init {
        syncLifecycles()
    }

    fun push(route: AppRoute, key: String? = null, options: NavOptions = NavOptions()) {
        val entry = RouteEntry(RouteEntryId(ids.incrementAndGet()), route, key, options.sharedToken)
        synchronized(lock) { _backStack.value += entry }
        syncLifecycles()
    }

    /** Swaps the top entry for [route]; the old one hands back nothing. */
    fun replace(route: AppRoute) {
        val old = synchronized(lock) {
            val s = _backStack.value
            _backStack.value = s.dropLast(1) + RouteEntry(RouteEntryId(ids.incrementAndGet()), route)
            s.lastOrNull()
        }
        old?.let(::destroy)
        syncLifecycles()
    }

    /**
     * Removes the top entry (never the last one). A keyed entry, or any entry popped with a payload,
     * hands RouteResult(key, payload) to the entry below.
     */
    fun pop(payload: RouteResultPayload? = null): Boolean {
        val (top, below) = synchronized(lock) {
            val s = _backStack.value
            if (s.size < 2) return false
            _backStack.value = s.dropLast(1)
            s.last() to s[s.size - 2]
        }
        if (top.resultKey != null || payload != null) {
            below.results.trySend(RouteResult(top.resultKey.orEmpty(), payload))
        }
        destroy(top)
        syncLifecycles()
        return true
    }

    /** Results for the entry [entryId], kept until it collects them. */
    fun resultsFor(entryId: RouteEntryId): Flow<RouteResult> =
        _backStack.value.firstOrNull { it.id == entryId }?.results?.receiveAsFlow() ?: emptyFlow()

    fun showOverlay(overlay: AppOverlay.Dialog) = _overlays.update { it + overlay }

    fun dismissOverlay(key: String) = _overlays.update { list -> list.filterNot { it.key == key } }

    /** Hands an overlay's outcome to whoever collects [overlayResults]. */
    fun emitOverlayResult(key: String, payload: RouteResultPayload?) {
        _overlayResults.tryEmit(RouteResult(key, payload))
    }

    private fun destroy(entry: RouteEntry) {
        entry.lifecycle.value = Lifecycle.State.DESTROYED
        entry.clearedCallbacks.values.forEach { it() }
        entry.clearedCallbacks.clear()
    }

    private fun syncLifecycles() = synchronized(lock) {
        val s = _backStack.value
        s.forEachIndexed { i, e ->
            e.lifecycle.value = if (i == s.lastIndex) windowLifecycle else Lifecycle.State.CREATED
        }
    }
}

object AppNavigatorProviders : ProviderRegistry<AppNavigator>()
