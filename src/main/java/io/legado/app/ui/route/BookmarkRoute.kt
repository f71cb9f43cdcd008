/*
 * Bookmarks (AppRoute.Bookmark): all of them, or one book's, grouped by book. A tap edits or deletes
 * one; a book's bookmarks export as Markdown, the shown ones as JSON.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.AppDbProviders
import io.legado.app.data.dao.BookmarkDao
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.Bookmark
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.book.bookmark.BookmarkDialog
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.FastScrollLazyColumn
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.asBook
import io.legado.app.ui.root.pushExportDispatch
import io.legado.app.utils.KS_JSON
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Writes [book]'s bookmarks to [path] as Markdown: a chapter heading, the quote, then the note. */
internal suspend fun writeBookmarkMd(book: Book, bookmarkDao: BookmarkDao, path: String) {
    // The first line is the book's name and author, for example "# Dune Herbert".
    val md = StringBuilder("# ${book.name} ${book.author}\n")
    // Only bookmarks matching both the name and the author are written.
    bookmarkDao.getByBook(book.name, book.author).forEach {
        // Every line of the quoted text gets a "> " prefix, so "a\nb" becomes "> a\n> b" and stays
        // inside the quote.
        md.append("\n## ${it.chapterName}\n\n> ${it.bookText.replace("\n", "\n> ")}\n")
        // The note is added only when it is not blank.
        if (it.content.isNotBlank()) md.append("\n${it.content}\n")
    }
    // Blocking write that replaces any existing file, in UTF-8 by default. The caller picks the
    // thread.
    File(path).writeText(md.toString())
}

/**
 * Shows bookmarks grouped by book, either for all books or for the one in the route. The list
 * comes from a DAO flow that is filtered and grouped on every emission. A tapped bookmark opens a
 * dialog that saves or deletes it on the IO dispatcher.
 */
@Composable
fun BookmarkRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // A null book means every bookmark is shown.
    val only = remember(entry) { (entry.route as AppRoute.Bookmark).book?.asBook() }
    val dao = AppDbProviders.get().bookmarkDao
    // The flow is rebuilt only when only changes. Each emission keeps matching bookmarks and
    // groups them by the (name, author) pair, in first-seen order. Until the first emission, the
    // map is empty.
    val groups by remember(only) {
        dao.flowAll().map { list -> list.filter { only == null || it.bookName == only.name && it.bookAuthor == only.author }.groupBy { it.bookName to it.bookAuthor } }
    }.collectAsState(emptyMap())
    var editing by remember { mutableStateOf<Bookmark?>(null) }
    val scope = rememberCoroutineScope()
    val c = AppTheme.colors
    Column(Modifier.fillMaxSize()) {
        AppTitleBar("Bookmarks", { navigator.pop() }) {
            // Exports exactly the bookmarks on screen, flattened out of their groups, as one JSON
            // array.
            IconButton({ pushExportDispatch("bookmark.json", KS_JSON.encodeToString(groups.values.flatten()), "application/json") }) {
                Icon(Icons.Filled.Download, "export JSON", tint = c.primaryText)
            }
        }
        FastScrollLazyColumn(Modifier.weight(1f)) {
            // Each group adds a header keyed by its (name, author) pair, followed by rows keyed by
            // each bookmark's time.
            groups.forEach { (key, list) ->
                item(key) {
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${key.first}  ${key.second}", Modifier.weight(1f), c.accent, 15.sp, fontWeight = FontWeight.Bold)
                        // Only name and author are set, which are the only fields writeBookmarkMd
                        // reads from a book.
                        IconButton({ scope.launch { exportBookmarkMd(Book(name = key.first, author = key.second)) } }) {
                            Icon(Icons.Filled.Share, "export Markdown", tint = c.secondaryText)
                        }
                    }
                }
                items(list, key = { it.time }) { bm ->
                    Column(Modifier.fillMaxWidth().clickable { editing = bm }.padding(horizontal = 24.dp, vertical = 6.dp)) {
                        Text(bm.chapterName, color = c.primaryText, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(bm.bookText, color = c.secondaryText, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        if (bm.content.isNotBlank()) Text(bm.content, color = c.primaryText, fontSize = 13.sp)
                    }
                }
            }
        }
    }
    // Save and delete both clear editing before launching their DAO call on the IO dispatcher.
    // Delete removes the bookmark that was tapped, not an edited copy.
    editing?.let { bm ->
        BookmarkDialog(bm, true, { edited ->
            editing = null
            scope.launch { withContext(ioDispatcher) { dao.update(edited) } }
        }, { editing = null }) {
            editing = null
            scope.launch { withContext(ioDispatcher) { dao.delete(bm) } }
        }
    }
}
