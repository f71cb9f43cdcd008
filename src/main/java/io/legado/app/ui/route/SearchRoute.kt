/*
 * Search: a key over the sources of the chosen scope; one row per book, its info opens on a tap; a book
 * already on the shelf shows as its shelf item (tap reads, long press opens its info).
 */
package io.legado.app.ui.route

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.AppDbProviders
import io.legado.app.ui.book.search.SearchNavCallbacks
import io.legado.app.ui.book.search.SearchScopeDialog
import io.legado.app.ui.book.search.SearchScreenModel
import io.legado.app.ui.book.search.SearchShelfItemSlot
import io.legado.app.ui.bookshelf.localBookCoverSlot
import io.legado.app.ui.bookshelf.toCoverBook
import io.legado.app.ui.compose.component.AppMenuCheckbox
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.FastScrollLazyColumn
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.rememberSharedCoverSourceBinding
import io.legado.app.ui.root.toRouteRef
import kotlinx.coroutines.flow.map

/**
 * Runs a search model kept per entry and shows its results. A name-and-author map of the shelf,
 * refreshed from the database flow, decides whether each row is drawn as the shelf item or as a
 * plain row that opens the book info. The title bar holds the search field, the scope button, a
 * start or stop button, and the precise toggle.
 */
@Composable
fun SearchRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The model is kept per entry, so the results stay while this entry stays in the back stack.
    val model = screenModelStore.getOrCreateTyped(entry) { SearchScreenModel() }
    val state by model.state.collectAsState()
    // A route without a key gives an empty string, and nothing is then searched automatically.
    val initialKey = (entry.route as AppRoute.Search).key.orEmpty()
    // Saveable, so the typed key survives recreation of the screen state.
    var key by rememberSaveable { mutableStateOf(initialKey) }
    var showScope by remember { mutableStateOf(false) }
    // Searches automatically only if the route brought a non-blank key and the model has no key
    // yet, so a model that has already searched is not searched again.
    LaunchedEffect(model) { if (initialKey.isNotBlank() && state.key.isEmpty()) model.search(initialKey) }
    // The flow is built once. Each database emission rebuilds the map keyed by name + "\n" +
    // author, so "A" by "B" is stored under "A\nB"; for two shelf books with the same key,
    // associateBy keeps the last.
    val shelf by remember { AppDbProviders.get().bookDao.flowAll().map { l -> l.associateBy { it.name + "\n" + it.author } } }
        .collectAsState(emptyMap())
    // Remembered per navigator, so the same callbacks object is passed to every shelf row.
    val navCallbacks = remember(navigator) { SearchNavCallbacks(navigator) }
    val c = AppTheme.colors
    Column(Modifier.fillMaxSize()) {
        AppTitleBar("Search", { navigator.pop() }, searchContent = {
            AppSearchField(key, { key = it }, "Book name or author", textFieldModifier = Modifier.fillMaxWidth(), onSearch = { model.search(key) })
        }) {
            // Shows the current scope's label; a tap only opens the scope dialog.
            AppTextButton(state.scope.display, onClick = { showScope = true })
            // While searching, the button stops the search; otherwise it searches the untrimmed
            // key from the field.
            if (state.searching) IconButton({ model.stop() }) { Icon(Icons.Filled.Stop, "stop", tint = c.primaryText) }
            else IconButton({ model.search(key) }) { Icon(Icons.Filled.Search, "search", tint = c.primaryText) }
            OverflowMenu { dismiss ->
                DropdownMenuItem({ model.setPrecise(!state.precise); dismiss() }) {
                    AppMenuCheckbox(state.precise)
                    Text("Precise search", color = c.primaryText)
                }
            }
        }
        if (state.searching) LinearProgressIndicator(Modifier.fillMaxWidth(), color = c.accent)
        // The summary line appears only once the model reports progress text.
        if (state.progress.isNotEmpty()) {
            Text("${state.items.size} books · ${state.progress} sources", Modifier.padding(horizontal = 16.dp), c.secondaryText, 12.sp)
        }
        FastScrollLazyColumn(Modifier.weight(1f)) {
            // Lazy-list keys must be unique, so the items must not hold two books with the same
            // name and author; the key format matches the shelf map's key.
            items(state.items, key = { it.book.name + "\n" + it.book.author }) { item ->
                val b = item.book
                // A match here means the book is already on the shelf, and that shelf book is
                // drawn in place of the search result.
                val shelfBook = shelf[b.name + "\n" + b.author]
                if (shelfBook != null) {
                    // The binding is keyed by the shelf book's URL with the tag "search".
                    val binding = rememberSharedCoverSourceBinding(shelfBook.bookUrl, "search")
                    SearchShelfItemSlot(shelfBook, 1, false, 0, 0, binding, localBookCoverSlot.current, navCallbacks)
                } else Row(
                    Modifier.fillMaxWidth().clickable { navigator.push(AppRoute.BookInfo(b.toCoverBook(false).toRouteRef())) }.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The cover book is rebuilt only when the result's book changes.
                    localBookCoverSlot.current(remember(b) { b.toCoverBook(false) }, Modifier.width(64.dp), false, 0)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(b.name, color = c.primaryText, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // listOfNotNull drops null fields, and the filter then drops blank ones,
                        // so each remaining detail gets one trimmed, single-line row.
                        listOfNotNull(b.author, "${item.sourceCount} source(s) · ${b.originName}", b.kind, b.latestChapterTitle, b.intro)
                            .filter { it.isNotBlank() }.forEach {
                                Text(it.trim(), color = c.secondaryText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                    }
                }
            }
        }
    }
    // Confirming applies the chosen scope and closes the dialog; dismissing only closes it.
    if (showScope) SearchScopeDialog(onConfirm = { model.setScope(it); showScope = false }, onDismiss = { showScope = false })
}
