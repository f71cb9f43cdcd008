/*
 * The bookshelf's cells and covers: a lazy grid of books and group cards laid out as a list, a
 * grid of covers or a grid of video frames (ShelfLayoutSpec), pull to refresh, and the covers
 * loaded from the book's cover URL or, without one, a default cover with the name and author.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookGroup
import io.legado.app.data.entities.SearchBook
import io.legado.app.help.book.BookType
import io.legado.app.help.book.isVideo
import io.legado.app.help.book.removeType
import io.legado.app.help.book.addType
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponseBody
import io.legado.app.model.BookCoverShared
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.compose.theme.LocalEInk
import io.legado.app.ui.root.SharedCoverBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.bookshelf_empty
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.skia.Image as SkiaImage
import java.io.File

/** Draws a book's cover: (book, modifier, isVideoCover, reloadTick). */
val localBookCoverSlot = staticCompositionLocalOf<@Composable (Book, Modifier, Boolean, Int) -> Unit> {
    { book, modifier, isVideoCover, tick -> SharedBookCover(book, modifier, isVideoCover, tick) }
}

/**
 * Hands the book's display cover, origin, URL, name and author to the shared cover, with
 * drawNameAuthor on, so a default cover shows the title and author.
 */
@Composable
fun SharedBookCover(book: Book, modifier: Modifier = Modifier, isVideoCover: Boolean = false, reloadTick: Int = 0) {
    SharedCoverContent(
        CoverSource(book.displayCover, book.origin, book.bookUrl, book.name, true, true, true, book.name, book.name, book.author),
        modifier, isVideoCover, reloadTick, true,
    )
}

/**
 * The third argument makes the map access-ordered, so a read moves an entry to the end, and
 * removeEldestEntry drops the least recently used cover once there are more than 200; every access
 * goes through synchronized because loads finish on IO threads.
 */
private val coverCache = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 200
}

/** A cover image from a file path or an http(s) URL, kept in memory once read. */
private suspend fun loadCoverImage(url: String): ImageBitmap? {
    // A cached cover returns without switching threads.
    synchronized(coverCache) { coverCache[url] }?.let { return it }
    return withContext(ioDispatcher) {
        // Any failure, whether network, a missing file or bytes that cannot be decoded, gives
        // null, and null is not cached, so the next composition tries again.
        runCatching {
            val bytes = if (url.startsWith("http", true)) {
                OkHttpClientProviders.get().okHttpClient.newCallResponseBody { url(url) }.use { it.bytes() }
            } else File(url.removePrefix("file://")).readBytes()
            SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
        }.getOrNull()
    }?.also { synchronized(coverCache) { coverCache[url] = it } }
}

/**
 * The cover of [source]: its image, else the default cover; [drawNameAuthor] writes the title and
 * author over a default cover.
 */
@Composable
fun SharedCoverContent(source: CoverSource, modifier: Modifier, isVideoCover: Boolean, reloadTick: Int, drawNameAuthor: Boolean) {
    val colors = AppTheme.colors
    val eInk = LocalEInk.current
    // The state is reset when the URL or seed changes, so one book's cover is not left under
    // another while the new one loads.
    var cover by remember(source.coverUrl, source.defaultCoverSeed) { mutableStateOf<CoverBitmap?>(null) }
    // Also reruns when reloadTick moves and when the theme turns dark or light, since the default
    // cover is drawn for the current darkness.
    LaunchedEffect(source.coverUrl, source.defaultCoverSeed, reloadTick, colors.isDark) {
        // On e-ink, or with a blank URL, nothing is fetched and the default cover is used.
        val own = source.coverUrl?.takeIf { it.isNotBlank() && !eInk }?.let { loadCoverImage(it) }
        cover = own?.let { CoverBitmap(it, false) }
            ?: CoverBitmap(withContext(ioDispatcher) { BookCoverShared.defaultCover(source.defaultCoverSeed, colors.isDark) }, true)
    }
    // The box's hue comes from the seed's hash: the low 16 bits keep it non-negative, so the
    // modulo gives 0 to 359. A hash of 0x12345 keeps 0x2345 (9029), and 9029 % 360 gives 29.
    val seedHue = ((source.defaultCoverSeed.hashCode() and 0xffff) % 360).toFloat()
    // This tinted box shows while the cover loads; e-ink uses plain white.
    Box(
        modifier.aspectRatio(if (isVideoCover) 16f / 9f else 3f / 4f).clip(AppTheme.DesignTokens.shapeSm)
            .background(if (eInk) Color.White else Color.hsl(seedHue, 0.25f, if (colors.isDark) 0.3f else 0.82f))
    ) {
        val c = cover
        c?.bitmap?.let { Image(it, source.contentDescription, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // The title and author are only drawn over a default cover; a loaded image is shown bare.
        if (drawNameAuthor && c != null && c.isDefault) {
            CoverNameAuthorOverlay(source.title, source.author, colors.accent, Modifier.fillMaxSize())
        }
    }
}

/**
 * Spec of the saved layout ("bookshelfLayout": 0 list, 1 grid, 2 video; "bookshelfGridCols": 0 fits
 * the width; "bookshelfCoverHeight": the covers' height, which sets the grid's cell width), read again
 * on every composition so a changed setting shows with the next config tick.
 */
@Composable
fun rememberBookshelfLayoutSpec(tier: BookshelfTier?): ShelfLayoutSpec {
    // Read on every call rather than remembered, so a changed preference shows at the next
    // recomposition.
    val prefs = PreferenceProviders.get()
    // A tier given by the caller wins; with none, the saved index is used, and an index out of
    // range, such as 5, falls back to the grid.
    val t = when (tier) {
        BookshelfTier.LIST -> ShelfTier.LIST
        BookshelfTier.GRID -> ShelfTier.GRID
        null -> ShelfTier.entries.getOrElse(prefs.getInt("bookshelfLayout", 1)) { ShelfTier.GRID }
    }
    // Columns are clamped to 0 to 8; 0 means no fixed column count.
    val cols = prefs.getInt("bookshelfGridCols", 0).coerceIn(0, 8)
    val coverHeight = prefs.getInt("bookshelfCoverHeight", 120)
    // The cell width is 360 for a list, 200 for video, else three quarters of the cover height to
    // match a 3:4 cover, so 120 gives 90.
    return ShelfLayoutSpec(t, t == ShelfTier.VIDEO, cols, cols > 0, if (t == ShelfTier.LIST) 360 else if (t == ShelfTier.VIDEO) 200 else coverHeight * 3 / 4, coverHeight)
}

/**
 * Scrolls whichever state the tier's grid uses; e-ink jumps straight to the top instead of
 * animating.
 */
suspend fun gotoTop(scroll: ShelfScrollState, tier: ShelfTier, eInk: Boolean) {
    val state = if (tier == ShelfTier.LIST) scroll.list else scroll.grid
    if (eInk) state.scrollToItem(0) else state.animateScrollToItem(0)
}

@Composable
fun BookshelfTopBarContainer(actions: @Composable RowScope.() -> Unit, content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = AppTheme.DesignTokens.spacingDefault),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        // The weighted empty box takes the free width, so the actions sit at the end of the row.
        Box(Modifier.weight(1f))
        actions()
    }
}

@Composable
fun BookshelfTitleText(text: String) {
    Text(text, color = AppTheme.colors.primaryText, fontSize = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = AppTheme.DesignTokens.spacingDefault))
}

/**
 * Lazy grid keys must be unique, so books and groups get different prefixes and a book URL cannot
 * clash with a group id.
 */
fun shelfItemKey(item: Any): Any = when (item) {
    is Book -> "b:" + item.bookUrl
    is BookGroup -> "g:" + item.groupId
    else -> item
}

/**
 * Books and groups get separate content types, so the grid reuses a cell's composition only for an
 * item of the same kind.
 */
fun shelfItemType(item: Any): Any = if (item is BookGroup) 1 else 0

/** A search result drawn with the shelf's cover slot. */
fun SearchBook.toCoverBook(inBookshelf: Boolean): Book = toBook().apply { if (inBookshelf) removeType(BookType.notShelf) else addType(BookType.notShelf) }

/** What every cell of one shelf shares, handed down to the cells. */
internal class ShelfCell(
    val spec: ShelfLayoutSpec,
    val busyUrls: Set<String>,
    val showUnread: Boolean,
    val showLastUpdateTime: Boolean,
    val timeTick: MutableIntState,
)

/**
 * Without a provider this is null, and the cells that read it draw nothing.
 */
internal val LocalShelfCell = staticCompositionLocalOf<ShelfCell?> { null }

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ShelfBooksContent(
    items: List<Any>,
    layoutSpec: ShelfLayoutSpec,
    scrollState: ShelfScrollState,
    refreshEnabled: Boolean,
    onRefresh: () -> Unit,
    configTick: Int,
    refreshingUrls: Set<String>,
    engineUpTocUrls: Set<String>,
    onBookClick: (Book, String) -> Unit,
    onBookLongClick: (Book, String) -> Unit,
    showUnread: Boolean,
    showLastUpdateTime: Boolean,
    coverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit,
    groupCoverSlot: @Composable (BookGroup, Modifier, Boolean, Int) -> Unit,
    onGroupClick: (BookGroup) -> Unit,
    onGroupLongClick: (BookGroup) -> Unit,
    resetKey: String,
) {
    val eInk = LocalEInk.current
    // The tick moves once a minute while this content is composed, so the "ago" texts that read it
    // redraw; leaving the composition cancels the loop.
    val timeTick = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(60_000); timeTick.intValue++ } }
    val busy = refreshingUrls + engineUpTocUrls
    // Built again on every recomposition; as a static local, a new value recomposes everything
    // below the provider.
    val cell = ShelfCell(layoutSpec, busy, showUnread, showLastUpdateTime, timeTick)
    // Kept until one of its keys changes. The adapters reorder arguments, since the slots take
    // (item, modifier, video, tick) while the cell content passes (item, tick, modifier, video),
    // and a missing binding passes an empty page token.
    val cellContent = remember(items, eInk, configTick, onGroupClick, onGroupLongClick, groupCoverSlot, resetKey, onBookClick, onBookLongClick, coverSlot) {
        ShelfBooksItemContent(
            items, eInk, configTick, onGroupClick, onGroupLongClick,
            { g, tick, m, video -> groupCoverSlot(g, m, video, tick) }, resetKey,
            { b, binding -> onBookClick(b, binding?.pageToken.orEmpty()) },
            { b, binding -> onBookLongClick(b, binding?.pageToken.orEmpty()) },
            { b, tick, m, video -> coverSlot(b, m, video, tick) },
        )
    }
    // The indicator stays up while any book is queued or refreshing, not only after a pull.
    val refreshState = rememberPullRefreshState(busy.isNotEmpty(), onRefresh)
    val spec = layoutSpec
    // A column count is used only outside the list tier. Without one, the grid uses cells of
    // exactly the spec width, while list and video fit as many columns of at least that width as
    // there is room for, so a 360dp list on a wide window shows several columns.
    val columns = if (spec.fixedWidth && spec.tier != ShelfTier.LIST) GridCells.Fixed(spec.cols)
        else if (spec.tier == ShelfTier.GRID) GridCells.FixedSize(spec.gridWidthDp.dp) else GridCells.Adaptive(spec.gridWidthDp.dp)
    Box(Modifier.fillMaxSize().pullRefresh(refreshState, refreshEnabled)) {
        CompositionLocalProvider(LocalShelfCell provides cell) {
            LazyVerticalGrid(
                columns = columns,
                state = if (spec.tier == ShelfTier.LIST) scrollState.list else scrollState.grid,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(AppTheme.DesignTokens.spacingDefault),
                horizontalArrangement = Arrangement.spacedBy(AppTheme.DesignTokens.spacingDefault),
                verticalArrangement = Arrangement.spacedBy(AppTheme.DesignTokens.spacingDefault),
            ) {
                // The key and content type of each index are read from items through shelfItemKey
                // and shelfItemType.
                items(items.size, ShelfBooksItemKey(::shelfItemKey, items), contentType = ShelfBooksItemContentType(::shelfItemType, items)) {
                    cellContent(this, it)
                }
            }
        }
        // The empty text is drawn over the grid, which stays in place so pull to refresh still
        // works.
        if (items.isEmpty()) Text(stringResource(Res.string.bookshelf_empty), Modifier.align(Alignment.Center).padding(24.dp), AppTheme.colors.secondaryText)
        PullRefreshIndicator(busy.isNotEmpty(), refreshState, Modifier.align(Alignment.TopCenter))
    }
}

/** One book cell in the shelf's current layout. */
@Composable
internal fun ShelfBookCoverContent(
    book: Book,
    coverReloadTick: Int,
    onBookClick: (Book, SharedCoverBinding?) -> Unit,
    sharedCoverBinding: SharedCoverBinding,
    onBookLongClick: (Book, SharedCoverBinding?) -> Unit,
    bookCoverSlot: @Composable (Book, Int, Modifier, Boolean) -> Unit,
) {
    // Outside a ShelfBooksContent there is no cell, and nothing is drawn.
    val cell = LocalShelfCell.current ?: return
    // Reorders the slot's arguments to the order the item composables call them in.
    val slot: @Composable (Book, Modifier, Boolean, Int) -> Unit = { b, m, v, t -> bookCoverSlot(b, t, m, v) }
    // The string handed in by the grid items is dropped; the cell's own shared cover binding is
    // passed instead.
    val click: (Book, String) -> Unit = { b, _ -> onBookClick(b, sharedCoverBinding) }
    val longClick: (Book, String) -> Unit = { b, _ -> onBookLongClick(b, sharedCoverBinding) }
    when (cell.spec.tier) {
        ShelfTier.LIST -> ShelfListItem(
            book, book.isVideo, coverReloadTick, cell.busyUrls, { onBookClick(book, sharedCoverBinding) },
            { onBookLongClick(book, sharedCoverBinding) }, cell.showUnread, cell.showLastUpdateTime, slot,
        ) { ShelfLastUpdateText(book.latestChapterTime, cell.timeTick) }
        ShelfTier.GRID -> ShelfGridItemContent(book, coverReloadTick, cell.busyUrls, click, sharedCoverBinding, longClick, slot).Content()
        ShelfTier.VIDEO -> ShelfVideoItemContent(book, coverReloadTick, click, sharedCoverBinding, longClick, slot).Content()
    }
}

@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.clicks(onClick: () -> Unit, onLongClick: () -> Unit) = combinedClickable(onLongClick = onLongClick, onClick = onClick)

@Composable
private fun UnreadBadge(book: Book, busy: Boolean, modifier: Modifier) {
    // Chapters after the current one, counting from 0: 100 in total at index 9 gives 90.
    val unread = book.totalChapterNum - book.durChapterIndex - 1
    // The count shows unless a cell turns it off; with no cell at all it shows.
    val show = LocalShelfCell.current?.showUnread != false
    // A busy book shows the spinner instead of the count; zero or fewer unread chapters show
    // nothing.
    when {
        busy -> CircularProgressIndicator(modifier.padding(4.dp).size(16.dp), color = AppTheme.colors.accent, strokeWidth = 2.dp)
        show && unread > 0 -> Text(
            unread.toString(), color = Color.White, fontSize = 11.sp,
            modifier = modifier.padding(4.dp).background(AppTheme.colors.accent, CircleShape).padding(horizontal = 6.dp, vertical = 1.dp),
        )
    }
}

@Composable
private fun CellTitle(text: String, lines: Int = 2) =
    Text(text, color = AppTheme.colors.primaryText, fontSize = 13.sp, maxLines = lines, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(top = 4.dp))

@Composable
fun ShelfGridItem(
    book: Book,
    coverReloadTick: Int,
    refreshingUrls: Set<String>,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    bookCoverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit,
) {
    Column(Modifier.clicks(onClick, onLongClick)) {
        Box {
            bookCoverSlot(book, Modifier.fillMaxWidth(), false, coverReloadTick)
            UnreadBadge(book, book.bookUrl in refreshingUrls, Modifier.align(Alignment.TopEnd))
        }
        CellTitle(book.name)
    }
}

@Composable
fun ShelfVideoItem(
    book: Book,
    coverReloadTick: Int,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    bookCoverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit,
) {
    Column(Modifier.clicks(onClick, onLongClick)) {
        bookCoverSlot(book, Modifier.fillMaxWidth(), true, coverReloadTick)
        CellTitle(book.name, 1)
    }
}

@Composable
fun ShelfListItem(
    book: Book,
    isVideo: Boolean,
    coverReloadTick: Int,
    refreshingUrls: Set<String>,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    showUnread: Boolean,
    showLastUpdate: Boolean,
    bookCoverSlot: @Composable (Book, Modifier, Boolean, Int) -> Unit,
    lastUpdateTime: @Composable () -> Unit,
) {
    val c = AppTheme.colors
    Row(Modifier.fillMaxWidth().clicks(onClick, onLongClick).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The list cover is three quarters of the cover height wide; with no cell the height is
        // 80, so the width is 60dp. Video covers are always 112dp wide.
        val coverHeight = LocalShelfCell.current?.spec?.coverHeightDp ?: 80
        bookCoverSlot(book, Modifier.width(if (isVideo) 112.dp else (coverHeight * 3 / 4).dp), isVideo, coverReloadTick)
        Column(Modifier.weight(1f).padding(horizontal = AppTheme.DesignTokens.spacingMd)) {
            Text(book.name, color = c.primaryText, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Null and blank lines are left out, so a book with no author shows only its chapter
            // lines.
            listOfNotNull(book.author, book.durChapterTitle, book.latestChapterTitle).filter { it.isNotBlank() }.forEach {
                Text(it, color = c.secondaryText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (showLastUpdate) lastUpdateTime()
        }
        // The badge also shows while the book refreshes even when counts are hidden, so the
        // spinner still appears; UnreadBadge checks the cell's showUnread again before showing a
        // count.
        if (showUnread || book.bookUrl in refreshingUrls) UnreadBadge(book, book.bookUrl in refreshingUrls, Modifier)
    }
}

/** How long ago [time] was, redrawn whenever [tick] moves. */
@Composable
fun ShelfLastUpdateText(time: Long, tick: MutableIntState) {
    // Reading the tick subscribes this text to it, so it recomposes and re-reads the clock each
    // minute.
    tick.intValue
    // Integer division truncates: 90 minutes gives "1 h ago" and 3000 minutes gives "2 d ago"; a
    // time in the future comes out negative and shows "just now".
    val minutes = (System.currentTimeMillis() - time) / 60_000
    val text = when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 60 * 24 -> "${minutes / 60} h ago"
        else -> "${minutes / 60 / 24} d ago"
    }
    Text(text, color = AppTheme.colors.secondaryText, fontSize = 12.sp, maxLines = 1)
}

/** A group card in the shelf's current layout; its name under (or beside, in a list) its cover. */
@Composable
internal fun GroupVideoItem(
    group: BookGroup,
    coverReloadTick: Int,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier,
    coverSlot: @Composable (BookGroup, Int, Modifier, Boolean) -> Unit,
) {
    // Without a cell nothing is drawn.
    val spec = LocalShelfCell.current?.spec ?: return
    // In a list the group is a row with a 3:4 cover; in other tiers it is a column whose cover
    // uses the video shape when spec.isVideoList is set.
    if (spec.tier == ShelfTier.LIST) {
        Row(modifier.fillMaxWidth().clicks(onClick, onLongClick).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            coverSlot(group, coverReloadTick, Modifier.width((spec.coverHeightDp * 3 / 4).dp), false)
            Text(group.groupName, color = AppTheme.colors.primaryText, fontSize = 16.sp, maxLines = 1,
                modifier = Modifier.padding(horizontal = AppTheme.DesignTokens.spacingMd))
        }
    } else {
        Column(modifier.clicks(onClick, onLongClick)) {
            coverSlot(group, coverReloadTick, Modifier.fillMaxWidth(), spec.isVideoList)
            CellTitle(group.groupName, 1)
        }
    }
}
