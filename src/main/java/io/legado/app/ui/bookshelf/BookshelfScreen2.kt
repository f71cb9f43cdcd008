/*
 * Renders a two-level bookshelf. At the root, one list holds the group cards followed by the books
 * cached under the root id. Tapping a card switches a locally saved group id, so the same list
 * then shows only that group's books. Each id change is reported to the view model through
 * selectGroup, and the group being left is released through releaseGroupFlow. Back handling and
 * the optional arrow button both reset the id to the root value -100L, and group cards draw their
 * covers through a replaceable composition-local slot.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookGroup
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.ui.compose.platform.AppBackHandler
import io.legado.app.ui.compose.theme.LocalEInk
import io.legado.app.ui.root.LocalPlatformCapabilities
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.bookshelf
import org.jetbrains.compose.resources.stringResource

/**
 * 书架 2.0：根层显示分组卡片入口，点进分组后才是组内书籍列表，内容复用 [ShelfBooksContent]。
 *
 * - 分组“长按”= `onGroupLongClick`；分组点击 = 进组。
 * - groupId 为 -100L 表示根层。
 */
@Composable
fun BookshelfScreen2(
    viewModel: BookshelfViewModel,
    onBookClick: (Book, String) -> Unit,
    onBookLongClick: (Book, String) -> Unit,
    onGroupLongClick: (BookGroup) -> Unit,
    actions: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    tier: BookshelfTier? = null,
    coverSlot: (@Composable (Book, Modifier, Boolean, Int) -> Unit)? = null,
    scrollState: ShelfScrollState = remember { ShelfScrollState() },
    gotoTopTick: Int = 0,
    configTick: Int = 0,
    isRootTop: Boolean = true,
) {
    val isEInkTheme = LocalEInk.current

    // The provider is fetched once for the composable's lifetime, while showGroupCount is re-read
    // only when configTick changes, so a new tick is what makes a config edit show up here.
    val appConfig = remember { AppConfigProviders.get() }

    val showGroupCount = remember(configTick) {
        appConfig.bookshelfShowGroupCount
    }

    // 未显式传入封面槽时使用 LocalBookCoverSlot。
    val currentCoverSlot = coverSlot ?: localBookCoverSlot.current
    // 分组封面槽包一层稳定 lambda，内部始终调用最新的 LocalGroupCoverSlot。
    val currentGroupCoverSlot = rememberUpdatedState(LocalGroupCoverSlot.current)
    // Having no remember keys gives one lambda instance for the whole lifetime, so
    // ShelfBooksContent sees a stable parameter, and rememberUpdatedState still routes each call
    // to whichever LocalGroupCoverSlot is current.
    val groupCoverSlot: @Composable (BookGroup, Modifier, Boolean, Int) -> Unit = remember {
        { group, m, isVideoCover, tick -> currentGroupCoverSlot.value(group, m, isVideoCover, tick) }
    }
    val layoutSpec = rememberBookshelfLayoutSpec(tier)
    val groups by viewModel.bookGroups.collectAsState()
    val refreshingUrls by viewModel.refreshingUrls.collectAsState()
    val engineUpTocUrls by viewModel.engineUpTocUrls.collectAsState()
    val capabilities = LocalPlatformCapabilities.current
    // 按分组缓存的书籍列表。
    val booksByGroup by viewModel.booksCache.collectAsState()

    // Saving the id means the open group survives recreation, and -100L marks the root throughout
    // this function.
    var groupId by rememberSaveable { mutableStateOf(BookshelfViewModel.ROOT) }
    // 根层沿用外部传入的滚动状态，进组后每个组使用独立的滚动状态。
    val currentScrollState = rememberSaveable(
        groupId,
        saver = ShelfScrollState.Saver,
    ) {
        // Keyed on groupId, so every switch runs this initializer or restores saved state. The
        // root reuses the caller's instance, and each group starts from a fresh ShelfScrollState.
        if (groupId == BookshelfViewModel.ROOT) {
            scrollState
        } else {
            ShelfScrollState()
        }
    }

    // 进入/切组时通知 viewModel，退出时释放本组。
    LaunchedEffect(groupId) {
        viewModel.selectGroup(groupId)
    }
    DisposableEffect(groupId) {
        onDispose {
            // The disposer captures the groupId it was created with, so on a switch it releases
            // the group being left, not the new one.
            viewModel.releaseGroupFlow(groupId)
        }
    }

    // A group with no cache entry yet shows as an empty list rather than failing, and the root id
    // is looked up in the same map.
    val books = booksByGroup[groupId] ?: emptyList()
    val currentBooks by rememberUpdatedState(books)
    // 回调只创建一次，通过 rememberUpdatedState 读取最新的书籍列表。
    val stableOnRefresh = remember { { viewModel.upToc(currentBooks) } }
    // 卡片点击只改本地 groupId。
    val stableOnGroupClick = remember { { group: BookGroup -> groupId = group.groupId } }
    // 根层是分组卡片加全部书籍，进组后只有组内书籍。
    val items: List<Any> = remember(groupId, groups, books) {
        // For example, 3 groups and 5 root books give 8 items with the cards first, while inside a
        // group with 5 books there are exactly 5.
        if (groupId == BookshelfViewModel.ROOT) groups + books else books
    }
    // When no group carries the current id, the title falls back to the localized bookshelf
    // string.
    val currentGroup = groups.firstOrNull { it.groupId == groupId }
    val rootTitle = stringResource(Res.string.bookshelf)
    val groupTitleBase = currentGroup?.groupName ?: rootTitle
    // For example, a group named Novels holding 12 books shows "Novels (12)" when counts are
    // enabled.
    val groupTitle = if (showGroupCount) "$groupTitleBase (${books.size})" else groupTitleBase
    // items 非空时才允许刷新。
    val refreshEnabled = (currentGroup?.enableRefresh ?: true) && items.isNotEmpty()

    // 进组后拦截返回：回到根层。
    AppBackHandler(groupId != BookshelfViewModel.ROOT && isRootTop) {
        // The handler is active only inside a group and only while isRootTop is true, so back
        // presses elsewhere are not taken.
        groupId = BookshelfViewModel.ROOT
    }

    // gotoTopTick 为 0 时不回顶。
    LaunchedEffect(gotoTopTick) {
        // Keying on the tick makes each new value scroll once, and the initial 0 never triggers a
        // jump.
        if (gotoTopTick != 0) gotoTop(currentScrollState, layoutSpec.tier, isEInkTheme)
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶栏：标题；组内且平台无系统返回时加返回按钮。
        BookshelfTopBarContainer(actions = actions) {
            // Platforms with a system back gesture rely on AppBackHandler, so the arrow appears
            // only where that path is missing.
            if (!capabilities.supportsSystemBack && groupId != BookshelfViewModel.ROOT) {
                IconButton(onClick = { groupId = BookshelfViewModel.ROOT }) {
                    Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = null)
                }
            }
            BookshelfTitleText(groupTitle)
        }
        ShelfBooksContent(
            items = items,
            layoutSpec = layoutSpec,
            scrollState = currentScrollState,
            refreshEnabled = refreshEnabled,
            onRefresh = stableOnRefresh,
            configTick = configTick,
            refreshingUrls = refreshingUrls,
            engineUpTocUrls = engineUpTocUrls,
            onBookClick = onBookClick,
            onBookLongClick = onBookLongClick,
            showUnread = true,
            showLastUpdateTime = true,
            coverSlot = currentCoverSlot,
            groupCoverSlot = groupCoverSlot,
            onGroupClick = stableOnGroupClick,
            onGroupLongClick = onGroupLongClick,
            // 按分组区分的 reset key。
            resetKey = "shelf2-group-$groupId",
        )
    }
}

/**
 * 分组卡片的可替换封面槽，默认渲染 [SharedGroupCover]。
 */
val LocalGroupCoverSlot = staticCompositionLocalOf<@Composable (BookGroup, Modifier, Boolean, Int) -> Unit> {
    { group, cardModifier, isVideoCover, reloadTick -> SharedGroupCover(group, cardModifier, isVideoCover, reloadTick) }
}

/**
 * Wraps the group as a CoverSource, passing its cover and its name twice plus fixed flags and
 * nulls. It then hands that source to SharedCoverContent along with the caller's modifier, video
 * flag and reload tick.
 */
@Composable
fun SharedGroupCover(
    group: io.legado.app.data.entities.BookGroup,
    modifier: Modifier = Modifier,
    isVideoCover: Boolean = false,
    reloadTick: Int = 0,
) {
    SharedCoverContent(
        CoverSource(
            group.cover,
            null,
            null,
            group.groupName,
            false,
            true,
            false,
            group.groupName,
            null,
            null,
        ),
        modifier,
        isVideoCover,
        reloadTick,
        false,
    )
}
