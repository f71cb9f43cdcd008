/*
 * The RSS article route: loads the article (ReadRssViewModelShared feeding the screen model) and
 * shows its text, links and images; the toolbar stars the article (adds it to the shelf, or asks
 * before removing it), shares its link, reads it aloud, reloads it, and logs in to its source.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSource
import io.legado.app.help.book.isNotShelf
import io.legado.app.help.image.ImageBitmapLoader
import io.legado.app.help.tts.OneShotTts
import io.legado.app.ui.book.rss.ReadRssScreenModel
import io.legado.app.ui.browser.PageBlock
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.rss.ReadRssViewModelShared
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.asBook
import kotlinx.coroutines.launch

@Composable
fun ReadRssRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The entry must hold an AppRoute.ReadRss; any other route makes this cast throw.
    val route = entry.route as AppRoute.ReadRss
    // The book is rebuilt only when the route object changes.
    val book = remember(route) { route.book.asBook() }
    val model = screenModelStore.getOrCreateTyped(entry) { ReadRssScreenModel() }
    // The loader runs in model.scope, so its work lives as long as the screen model. It is created
    // once per model.
    val shared = remember(model) { ReadRssViewModelShared(model.scope) }
    // Kept as State instead of a delegate, so the share and speak lambdas read state.value when
    // they run and get the latest page.
    val state = model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Starts as an empty BookSource until the real one loads. Until then the login item stays
    // hidden and images load with no source.
    val source = remember { mutableStateOf(BookSource()) }
    // This local copy of the shelf status is updated after each add or remove completes.
    val inShelf = remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    val tts = remember { OneShotTts() }
    // Speech is stopped when this route leaves composition.
    DisposableEffect(tts) { onDispose { tts.stop() } }
    // The collector is launched before the first load so the results reach the model. inShelf is
    // true only when the book exists in the database and isNotShelf is false; a missing book gives
    // false. Content loads only if the model has no page yet, so a kept model does not fetch
    // again.
    LaunchedEffect(book) {
        launch { collectReadRssState(shared, model) }
        loadBookSource(book)?.let { source.value = it }
        inShelf.value = AppDbProviders.get().bookDao.getBook(book.bookUrl)?.isNotShelf == false
        if (state.value.page == null) shared.loadContent(book, book.durChapterIndex)
    }
    val s = state.value
    val c = AppTheme.colors
    Column(Modifier.fillMaxSize()) {
        // The title falls back in order: a non-blank page title, then the current article's title,
        // then the book name. A blank page title counts as missing.
        AppTitleBar(s.page?.title?.ifBlank { null } ?: s.currArticle?.title ?: book.name, { navigator.pop() }, overflowActions = {
            OverflowMenu { dismiss ->
                if (!source.value.loginUrl.isNullOrBlank()) DropdownMenuItem({ dismiss(); scope.launch { openSourceLogin(book, source) } }) { Text("Log in") }
                // The browser opens the current article's URL if there is one, otherwise the
                // book's tocUrl.
                DropdownMenuItem({ dismiss(); PlatformCapabilityProviders.get().openWebView(s.currArticle?.url ?: book.tocUrl, book.origin, book.originName) }) {
                    Text("Open in the browser")
                }
            }
        }) {
            IconButton({
                // When the book is already shelved, the star asks for confirmation before removing
                // it. Otherwise it adds the book and sets the star only after the add finishes.
                if (inShelf.value) confirmRemove = true else scope.launch { toggleStarAddToBookshelf(book); inShelf.value = true }
            }) { Icon(if (inShelf.value) Icons.Filled.Star else Icons.Filled.StarBorder, "Star", tint = c.primaryText) }
            IconButton({ scope.launch { shareArticle(book, state) } }) { Icon(Icons.Filled.Share, "Share", tint = c.primaryText) }
            // The page HTML is passed as a lambda, so speakArticle reads the newest page when it
            // runs.
            IconButton({ scope.launch { speakArticle(tts) { state.value.page?.html } } }) { Icon(Icons.Filled.RecordVoiceOver, "Read aloud", tint = c.primaryText) }
            // Refresh and Retry both reload from book.durChapterIndex.
            IconButton({ shared.loadContent(book, book.durChapterIndex) }) { Icon(Icons.Filled.Refresh, "Refresh", tint = c.primaryText) }
        }
        if (s.loading) LinearProgressIndicator(color = c.accent)
        // The error text and Retry button appear above the list, and the list is still drawn.
        s.error?.let {
            Text(it, Modifier.padding(16.dp), c.primaryText)
            AppTextButton("Retry") { shared.loadContent(book, book.durChapterIndex) }
        }
        LazyColumn(Modifier.padding(horizontal = 16.dp)) {
            // With no page loaded the list is empty.
            items(s.page?.blocks.orEmpty()) { b -> ArticleBlock(b, source.value) }
        }
    }
    // Removal happens only on OK. inShelf turns false after removeFromShelf completes.
    if (confirmRemove) AppAlertDialog(
        onDismiss = { confirmRemove = false }, title = "Remove from the bookshelf?", text = book.name,
        confirmButton = AlertButton("OK") { scope.launch { removeFromShelf(book); inShelf.value = false } },
        dismissButton = AlertButton("Cancel"),
    )
}

@Composable
private fun ArticleBlock(block: PageBlock, source: BookSource) {
    val c = AppTheme.colors
    val pad = Modifier.padding(vertical = 4.dp)
    when (block) {
        is PageBlock.Text -> Text(block.text, pad, c.primaryText)
        is PageBlock.Link -> Text(block.text, pad.clickable { PlatformCapabilityProviders.get().openWebView(block.url) }, c.accent,
            textDecoration = TextDecoration.Underline)
        is PageBlock.Img -> {
            // The image starts as null and loads in a coroutine keyed on the URL, so a new URL
            // restarts the load. The source is passed only when its bookSourceUrl is not empty.
            val img by produceState<ImageBitmap?>(null, block.url) {
                value = ImageBitmapLoader().loadBitmap(block.url, null, source.takeIf { it.bookSourceUrl.isNotEmpty() })
            }
            // While the image is null, because it is loading or failed, an empty padded box takes
            // its place. A form block shows only its button text, with no action.
            img?.let { Image(it, null, pad) } ?: Box(pad)
        }
        is PageBlock.Form -> Text(block.button, pad, c.secondaryText)
    }
}
