/*
 * Local book import: browse folders, pick book files (txt, epub) and add them to the bookshelf.
 * The folder last opened is kept in the setting "importBookPath".
 */
package io.legado.app.ui.book.import_

import io.legado.app.constant.AppLog
import io.legado.app.data.AppDbProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.model.fileBook.FileBookProviders
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File

/**
 * Compared with a lowercased extension, so "TXT" and "Epub" match too.
 */
val bookFileExtensions = setOf("txt", "epub")

/** A folder or book file; [path] is a local path or, for remote books, a URL. */
data class ImportFile(val name: String, val path: String, val isDir: Boolean, val size: Long, val lastModified: Long, val onShelf: Boolean = false)

data class ImportUiState(
    val path: String? = null,
    val files: List<ImportFile> = emptyList(),
    val selected: Set<String> = emptySet(),
    /** 0 name, 1 size, 2 time. */
    val sort: Int = 0,
    val loading: Boolean = false,
)

/**
 * Folders come first because false sorts before true. Then size and time sort largest or newest
 * first, and name sorts A to Z ignoring case. Any other sort value falls back to name. For
 * example, with sort = 1 a folder still comes before a 5 MB file.
 */
fun List<ImportFile>.sortedFor(sort: Int) = sortedWith(compareBy<ImportFile> { !it.isDir }.then(
    when (sort) {
        1 -> compareByDescending { it.size }
        2 -> compareByDescending { it.lastModified }
        else -> compareBy { it.name.lowercase() }
    },
))

sealed interface ImportBookUiEvent {
    data class Open(val path: String) : ImportBookUiEvent
    data object Up : ImportBookUiEvent
    data class Toggle(val path: String) : ImportBookUiEvent
    data class SelectAll(val all: Boolean) : ImportBookUiEvent
    data class Sort(val sort: Int) : ImportBookUiEvent
    data object AddToShelf : ImportBookUiEvent
}

class ImportBookScreenModel : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = PreferenceProviders.get()
    private val _state = MutableStateFlow(ImportUiState())
    val state: StateFlow<ImportUiState> = _state

    init {
        // Opens the saved folder if it is still a directory, and otherwise the user's home folder.
        dispatch(ImportBookUiEvent.Open(prefs.getStringOrNull("importBookPath")?.takeIf { File(it).isDirectory } ?: System.getProperty("user.home")))
    }

    fun dispatch(event: ImportBookUiEvent) {
        when (event) {
            is ImportBookUiEvent.Open -> load(File(event.path).absolutePath)
            // At the file system root parent is null, so Up does nothing. It also does nothing
            // before any path is set.
            ImportBookUiEvent.Up -> _state.value.path?.let(::File)?.parent?.let(::load)
            is ImportBookUiEvent.Toggle -> _state.update { it.copy(selected = if (event.path in it.selected) it.selected - event.path else it.selected + event.path) }
            is ImportBookUiEvent.SelectAll -> _state.update { s ->
                s.copy(selected = if (event.all) s.files.filter { !it.isDir && !it.onShelf }.mapTo(HashSet()) { it.path } else emptySet())
            }
            is ImportBookUiEvent.Sort -> _state.update { it.copy(sort = event.sort, files = it.files.sortedFor(event.sort)) }
            // Files are imported one by one. A failure is logged with a toast and the next file is
            // still tried.
            ImportBookUiEvent.AddToShelf -> scope.launch {
                _state.update { it.copy(loading = true) }
                // Reads the selection once, here; toggles made while the import runs are not part
                // of this batch.
                _state.value.selected.forEach { path ->
                    runCatching { FileBookProviders.get().importFile(path) }.onFailure { AppLog.put("Import of $path failed: ${it.message}", it, toast = true) }
                }
                // The selection is cleared and the folder reloaded, so the files just imported
                // show as on the shelf and can no longer be selected.
                _state.update { it.copy(selected = emptySet()) }
                _state.value.path?.let(::load)
            }
        }
    }

    private fun load(dir: String) {
        // The folder is saved before it is listed, so it is kept even if the listing comes back
        // empty.
        prefs.putString("importBookPath", dir)
        // The old files stay on screen until the new listing arrives. Only path and loading change
        // now.
        _state.update { it.copy(path = dir, loading = true) }
        scope.launch {
            val dao = AppDbProviders.get().bookDao
            // listFiles gives null when the path can't be read, which is shown as an empty folder.
            // Hidden entries are dropped, and files are kept only when their extension is a book
            // type.
            val files = File(dir).listFiles().orEmpty().filter { !it.isHidden && (it.isDirectory || it.extension.lowercase() in bookFileExtensions) }
                .map { ImportFile(it.name, it.path, it.isDirectory, it.length(), it.lastModified(), !it.isDirectory && dao.has(it.path)) }
            // If the user has moved to another folder by now, this result is dropped so it can't
            // overwrite the newer listing. Otherwise the selection keeps only paths still in the
            // folder.
            _state.update { s -> if (s.path != dir) s else s.copy(files = files.sortedFor(s.sort), selected = s.selected.filterTo(HashSet()) { p -> files.any { it.path == p } }, loading = false) }
        }
    }

    override fun onCleared() = scope.cancel()
}
