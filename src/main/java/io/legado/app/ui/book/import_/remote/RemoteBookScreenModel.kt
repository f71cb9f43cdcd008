/*
 * Remote books: WebDAV servers (saved in the database; the backup WebDAV server's "books" folder
 * when none is chosen), browse their folders and download book files to the bookshelf.
 */
package io.legado.app.ui.book.import_.remote

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Server
import io.legado.app.help.WebDav
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.model.fileBook.FileBookProviders
import io.legado.app.ui.book.import_.ImportFile
import io.legado.app.ui.book.import_.ImportUiState
import io.legado.app.ui.book.import_.bookFileExtensions
import io.legado.app.ui.book.import_.sortedFor
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl

sealed interface RemoteBookUiEvent {
    data class SelectServer(val id: Long) : RemoteBookUiEvent
    data class SaveServer(val server: Server) : RemoteBookUiEvent
    data class DeleteServer(val server: Server) : RemoteBookUiEvent
    data class Open(val url: String) : RemoteBookUiEvent
    data object Up : RemoteBookUiEvent
    data object Refresh : RemoteBookUiEvent
    data class Toggle(val url: String) : RemoteBookUiEvent
    data class SelectAll(val all: Boolean) : RemoteBookUiEvent
    data class Sort(val sort: Int) : RemoteBookUiEvent
    data object Download : RemoteBookUiEvent
}

/**
 * Keeps one WebDAV client for the server in use. Selecting a server replaces that client and lists
 * its root folder, and the other events browse, select or download through it.
 */
class RemoteBookScreenModel : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val db = AppDbProviders.get()
    private val prefs = PreferenceProviders.get()
    /**
     * Collected eagerly, so the server list is ready as soon as the screen asks for it.
     */
    val servers: StateFlow<List<Server>> = db.serverDao.flowAll().stateIn(scope, SharingStarted.Eagerly, emptyList())
    private val _state = MutableStateFlow(ImportUiState())
    val state: StateFlow<ImportUiState> = _state
    /**
     * 0 is the default, for which the DAO lookup below gives no server config, so the fallback is
     * used.
     */
    val serverId = MutableStateFlow(prefs.getLong("remoteServerId", 0))
    /**
     * Null when there is no server config and no backup WebDAV URL. Loading and downloading then
     * do nothing.
     */
    private var webDav: WebDav? = null
    /**
     * Server changes run one at a time, so two quick selections can't mix up their settings,
     * client and first listing.
     */
    private val selecting = Mutex()

    /**
     * Starts with the server chosen last time.
     */
    init {
        dispatch(RemoteBookUiEvent.SelectServer(serverId.value))
    }

    /** The local copy of a remote book file. */
    private fun localFile(url: String) = File(File(AppFilesDirs.get().root, "remoteBooks").apply { mkdirs() },
        url.toHttpUrl().pathSegments.last { it.isNotEmpty() }.substringAfterLast('/').substringAfterLast('\\'))

    fun dispatch(event: RemoteBookUiEvent) {
        when (event) {
            is RemoteBookUiEvent.SelectServer -> scope.launch { selecting.withLock {
                // The choice is saved even when the server can't be reached, so it is used again
                // next time.
                prefs.putLong("remoteServerId", event.id)
                serverId.value = event.id
                // Null when the id doesn't match a saved server or its config can't be read. The
                // backup WebDAV settings are used then.
                val c = db.serverDao.get(event.id)?.getWebDavConfig()
                val app = AppConfigProviders.get()
                webDav = when {
                    c != null -> WebDav(c.url, c.username, c.password)
                    // Any trailing slash is trimmed before "/books" is added, so a URL ending in
                    // "/dav/" becomes ".../dav/books" with no double slash.
                    app.webDavUrl.isNotBlank() -> WebDav(app.webDavUrl.trimEnd('/') + "/books", app.webDavAccount, app.webDavPassword)
                    else -> null
                }
                // Errors from makeDir are ignored, so a folder that already exists doesn't stop
                // the listing. With no client, the state goes back to empty.
                webDav?.let { runCatching { it.makeDir() }; load(it.rootUrl) } ?: _state.update { ImportUiState() }
            } }
            is RemoteBookUiEvent.SaveServer -> scope.launch { db.serverDao.insert(event.server); dispatch(RemoteBookUiEvent.SelectServer(event.server.id)) }
            is RemoteBookUiEvent.DeleteServer -> scope.launch { db.serverDao.delete(event.server); dispatch(RemoteBookUiEvent.SelectServer(0)) }
            is RemoteBookUiEvent.Open -> load(event.url)
            // Stops at the server's root, so Up can't leave the server's folder.
            RemoteBookUiEvent.Up -> parentOf(_state.value.path)?.let(::load)
            // Reloads the current folder, or does nothing if none is open.
            RemoteBookUiEvent.Refresh -> _state.value.path?.let(::load)
            is RemoteBookUiEvent.Toggle -> _state.update { it.copy(selected = if (event.url in it.selected) it.selected - event.url else it.selected + event.url) }
            is RemoteBookUiEvent.SelectAll -> _state.update { s ->
                s.copy(selected = if (event.all) s.files.filter { !it.isDir && !it.onShelf }.mapTo(HashSet()) { it.path } else emptySet())
            }
            is RemoteBookUiEvent.Sort -> _state.update { it.copy(sort = event.sort, files = it.files.sortedFor(event.sort)) }
            // Each selected file is downloaded and imported in turn. One failure is logged and
            // doesn't stop the rest, and the folder is then listed again to update the shelf
            // marks.
            RemoteBookUiEvent.Download -> scope.launch {
                // Takes the client once, so the whole batch uses one server even if another is
                // selected meanwhile.
                val dav = webDav ?: return@launch
                _state.update { it.copy(loading = true) }
                _state.value.selected.forEach { url ->
                    runCatching {
                        // The whole file is read into memory and written to remoteBooks under the
                        // last part of its URL path. A file with that name is overwritten.
                        val file = localFile(url).apply { writeBytes(dav.download(url)) }
                        FileBookProviders.get().importFile(file.path)
                    }.onFailure { AppLog.put("Download of $url failed: ${it.message}", it, toast = true) }
                }
                _state.update { it.copy(selected = emptySet()) }
                _state.value.path?.let(::load)
            }
        }
    }

    /** The parent folder of [url] while it is below the server's root folder. */
    fun parentOf(url: String?): String? {
        // With no client there is no root, so Up does nothing.
        val root = webDav?.rootUrl ?: return null
        // Trailing slashes are ignored when comparing, so ".../books" and ".../books/" both count
        // as the root.
        if (url == null || url.trimEnd('/') == root.trimEnd('/')) return null
        // Drops the trailing slash and the last segment, then adds one slash back:
        // ".../books/a/b/" becomes ".../books/a/".
        return url.trimEnd('/').substringBeforeLast('/') + "/"
    }

    private fun load(url: String) {
        // Without a client even the path is left unchanged.
        val dav = webDav ?: return
        _state.update { it.copy(path = url, loading = true) }
        scope.launch {
            // A listing error is logged with a toast and shown as an empty folder. A file counts
            // as on the shelf when its local copy's path is in the book table.
            val files = runCatching { dav.list(url) }.onFailure { AppLog.put("WebDAV: ${it.message}", it, toast = true) }.getOrDefault(emptyList())
                .filter { it.isDir || it.name.substringAfterLast('.').lowercase() in bookFileExtensions }
                .map { ImportFile(it.name, it.url, it.isDir, it.size, it.lastModified, !it.isDir && db.bookDao.has(localFile(it.url).absolutePath)) }
            // A result for a folder the user has already left is dropped. Unlike the local screen,
            // each load clears the whole selection.
            _state.update { s -> if (s.path != url) s else s.copy(files = files.sortedFor(s.sort), selected = emptySet(), loading = false) }
        }
    }

    /**
     * Cancels this model's scope, which stops any listing, download or server change still
     * running.
     */
    override fun onCleared() = scope.cancel()
}
