/*
 * A book's table of contents and bookmarks, as a page (TocRoute) or a dialog (TocDialogHost).
 * Chapters come from the database, else from the list the caller handed over, else from the source
 * or the file. A local TXT book can be split again with another TXT toc rule.
 */
package io.legado.app.ui.book.toc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.Bookmark
import io.legado.app.data.entities.TxtTocRule
import io.legado.app.help.IntentData
import io.legado.app.help.book.BookChapterLoader
import io.legado.app.help.book.isEpub
import io.legado.app.help.book.isLocal
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.book.changesource.TocItemRow
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.AppSelectorDialog
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.FastScrollLazyColumn
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.route.reverseChapterList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Built per book by TocContent; load has to run first, as reverse does nothing until chapters is
 * set.
 */
class TocModel(val book: Book) {
    /**
     * Null means not loaded yet, which the screen shows as a progress bar; a failed load gives an
     * empty list instead.
     */
    val chapters = MutableStateFlow<List<BookChapter>?>(null)
    val bookmarks = MutableStateFlow<List<Bookmark>>(emptyList())
    val error = MutableStateFlow<String?>(null)
    private val db get() = AppDbProviders.get()

    /**
     * Bookmarks are found by name and author. Chapters come from the database, else from the
     * handed-over list, else from fetch. A fetch failure stores its message and yields an empty
     * list.
     */
    suspend fun load() = withContext(ioDispatcher) {
        bookmarks.value = db.bookmarkDao.getByBook(book.name, book.author)
        chapters.value = db.bookChapterDao.getChapterList(book.bookUrl).ifEmpty {
            // The handed-over list is used only when its first chapter belongs to this book; an
            // empty list has no first chapter and is passed over.
            IntentData.chapterList?.takeIf { it.firstOrNull()?.bookUrl == book.bookUrl }
                ?: runCatching { fetch() }.onFailure { error.value = it.localizedMessage ?: it.toString() }.getOrDefault(emptyList())
        }
    }

    /**
     * A local book is read without a source. The result is saved only when the book is on the
     * shelf, replacing its chapters and chapter count in one transaction.
     */
    private suspend fun fetch(): List<BookChapter> {
        val source = if (book.isLocal) null else db.bookSourceDao.getBookSource(book.origin)
        return BookChapterLoader.fetchFromSource(book, source).also { list ->
            if (db.bookDao.has(book.bookUrl)) db.runInTransactionSuspending {
                db.bookChapterDao.delByBook(book.bookUrl)
                db.bookChapterDao.insert(*list.toTypedArray())
                book.totalChapterNum = list.size
                db.bookDao.update(book)
            }
        }
    }

    /** Turns the list around; a shelf book keeps the new order. */
    suspend fun reverse() = withContext(ioDispatcher) {
        // Nothing is done before the chapters are loaded.
        val list = chapters.value ?: return@withContext
        // Indexes are numbered anew from 0, e.g. with three chapters the old index 2 becomes 0.
        val reversed = list.reversed().mapIndexed { i, c -> c.copy(index = i) }
        book.config.reverseToc = !book.config.reverseToc
        // The current chapter is mirrored, e.g. with 10 chapters index 2 becomes 7; with no
        // chapters the -1 is raised to 0.
        book.durChapterIndex = (list.size - 1 - book.durChapterIndex).coerceAtLeast(0)
        if (db.bookDao.has(book.bookUrl)) db.bookDao.update(book)
        reverseChapterList(book, reversed)
        chapters.value = reversed
    }

    suspend fun txtTocRules(): List<TxtTocRule> = withContext(ioDispatcher) { db.txtTocRuleDao.all() }

    /** Splits the TXT book again with [rule] (null: the first enabled rule that fits). */
    suspend fun applyTxtTocRule(rule: TxtTocRule?) = withContext(ioDispatcher) {
        // A null rule is stored as an empty tocUrl before fetch reads the book again.
        book.tocUrl = rule?.rule.orEmpty()
        // The earlier error is cleared before the retry.
        error.value = null
        // On failure the old chapters stay and only the error shows.
        runCatching { fetch() }.onSuccess { chapters.value = it }.onFailure { error.value = it.localizedMessage ?: it.toString() }
    }
}

/**
 * [onChapter] gets the picked chapter index and position; [onSearch], when given, searches the
 * book's text for the filter text.
 */
@Composable
fun TocContent(
    book: Book,
    onChapter: (Int, Int) -> Unit,
    onSearch: ((Book, String) -> Unit)?,
    onBack: () -> Unit,
) {
    // A new model is made only when the book url changes, so recompositions keep the loaded
    // chapters.
    val model = remember(book.bookUrl) { TocModel(book) }
    val chapters by model.chapters.collectAsState()
    val bookmarks by model.bookmarks.collectAsState()
    val error by model.error.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var tab by remember { mutableIntStateOf(0) }
    var key by remember { mutableStateOf("") }
    var rules by remember { mutableStateOf<List<TxtTocRule>?>(null) }
    // After loading, scrolls so the current chapter is three rows below the top, e.g. index 10
    // scrolls to item 7; early chapters scroll to 0.
    LaunchedEffect(model) {
        model.load()
        listState.scrollToItem((book.durChapterIndex - 3).coerceAtLeast(0))
    }
    val c = AppTheme.colors
    Column(Modifier.fillMaxSize()) {
        // One filter text serves both tabs and is also what the search button hands to onSearch.
        AppTitleBar(book.name, onBack, searchContent = { AppSearchField(key, { key = it }, "Filter", textFieldModifier = Modifier.fillMaxWidth()) }) {
            if (onSearch != null) IconButton({ onSearch(book, key) }) { Icon(Icons.Filled.Search, "search in book", tint = c.primaryText) }
            OverflowMenu { dismiss ->
                DropdownMenuItem({ dismiss(); scope.launch { model.reverse() } }) { Text("Reverse order", color = c.primaryText) }
                // Offered only for local books that are not EPUB; loading the rules opens the
                // selector below.
                if (book.isLocal && !book.isEpub) DropdownMenuItem({ dismiss(); scope.launch { rules = model.txtTocRules() } }) {
                    Text("TXT toc rule", color = c.primaryText)
                }
            }
        }
        TabRow(tab, backgroundColor = c.background, contentColor = c.accent) {
            Tab(tab == 0, { tab = 0 }, text = { Text("Chapters (${chapters?.size ?: 0})") })
            Tab(tab == 1, { tab = 1 }, text = { Text("Bookmarks (${bookmarks.size})") })
        }
        if (chapters == null) LinearProgressIndicator(Modifier.fillMaxWidth(), color = c.accent)
        error?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = c.accent, fontSize = 13.sp) }
        FastScrollLazyColumn(Modifier.weight(1f), listState) {
            // Chapters match by title without regard to case. Bookmarks match their book text or
            // note, with case counting.
            if (tab == 0) items(chapters.orEmpty().filter { key.isBlank() || it.title.contains(key, true) }) { ch ->
                TocItemRow(ch, ch.index == book.durChapterIndex) { onChapter(ch.index, 0) }
            } else items(bookmarks.filter { key.isBlank() || it.bookText.contains(key) || it.content.contains(key) }) { bm ->
                Column(Modifier.fillMaxWidth().clickable { onChapter(bm.chapterIndex, bm.chapterPos) }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(bm.chapterName, color = c.primaryText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(bm.bookText, color = c.secondaryText, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (bm.content.isNotBlank()) Text(bm.content, color = c.accent, fontSize = 13.sp, maxLines = 2)
                }
            }
        }
    }
    // Dialog entry 0 is "Automatic", so i - 1 maps it to index -1, getOrNull gives null, and
    // applyTxtTocRule takes the automatic path.
    rules?.let { list ->
        AppSelectorDialog({ rules = null }, "TXT toc rule", listOf("Automatic") + list.map { it.name }) { i ->
            rules = null
            scope.launch { model.applyTxtTocRule(list.getOrNull(i - 1)) }
        }
    }
}
