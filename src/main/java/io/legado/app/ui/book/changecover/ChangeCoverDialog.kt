/*
 * Shows a full-screen dialog that lists cover images found by a book-source search and returns the
 * chosen cover URL. Two coroutines started with the dialog copy the view model's result list and
 * searching flag into local Compose state, and each change recomposes the title bar, progress
 * strip and grid. The title-bar button only asks the view model to start or stop searching; the
 * icon changes when the view model reports a new searching flag. A tap on any cell passes that
 * result's coverUrl to onCoverSelected, and the caller decides whether to close the dialog.
 */
package io.legado.app.ui.book.changecover

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.legado.app.data.entities.SearchBook
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.listItemFocus
import io.legado.app.ui.compose.component.rememberResponsiveColumns
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.utils.throttleLatest

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.change_cover_source
import legado.ui.generated.resources.ic_refresh_black_24dp
import legado.ui.generated.resources.ic_stop_black_24dp
import legado.ui.generated.resources.refresh
import legado.ui.generated.resources.stop

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * 换源搜索封面 Dialog：
 * - 标题栏（"换源" + 右侧 refresh/stop 按钮）
 * - LinearProgressIndicator（2dp 高，searching 时显示，否则留同高空白）
 * - 响应式列数的 `LazyVerticalGrid` 封面列表
 *
 * @param viewModel 提供搜索结果与搜索状态。
 * @param onCoverSelected 用户点选封面后回调（传 coverUrl）。
 * @param onDismiss 关闭回调。
 * @param coverSlot 封面 Cell 的渲染槽。
 */
@Composable
fun ChangeCoverDialog(
    viewModel: ChangeCoverViewModelShared,
    onCoverSelected: (coverUrl: String) -> Unit,
    onDismiss: () -> Unit,
    coverSlot: @Composable (item: SearchBook, modifier: Modifier) -> Unit,
) {
    val colors = AppTheme.colors
    // Stays empty until dataFlow first emits. Each emission replaces the whole list, so dataFlow
    // must carry the complete current results rather than increments.
    var items by remember { mutableStateOf(emptyList<SearchBook>()) }
    var isSearching by remember { mutableStateOf(false) }
    // 搜索结果节流 1 秒后刷新列表
    LaunchedEffect(Unit) {
        viewModel.dataFlow.throttleLatest(1000L).collect { items = it }
    }
    LaunchedEffect(Unit) {
        // Both effects are keyed on Unit, so each starts once when the dialog enters composition
        // and is cancelled when it leaves.
        viewModel.searchState.collect { isSearching = it }
    }
    AppDialog(onDismissRequest = onDismiss, properties = AppDialogSizes.properties()) {
        Surface(
            modifier = Modifier
                .appDialogSize(fullscreen = true),
            shape = AppTheme.DesignTokens.dialogShape,
            color = colors.fillet,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                DialogTitleBar(
                    title = stringResource(Res.string.change_cover_source),
                    onClose = onDismiss,
                    actions = {
                        IconButton(
                            onClick = { viewModel.startOrStopSearch() },
                        ) {
                            // Clicking the button does not change the icon by itself. The icon and
                            // its description follow isSearching, which changes only after
                            // searchState emits.
                            Icon(
                                painter = painterResource(
                                    if (isSearching) Res.drawable.ic_stop_black_24dp
                                    else Res.drawable.ic_refresh_black_24dp
                                ),
                                contentDescription = stringResource(if (isSearching) Res.string.stop else Res.string.refresh),
                                tint = colors.primaryText,
                            )
                        }
                    },
                )
                // The Spacer in the else branch has the same 2 dp height as the indicator, so the
                // grid below does not shift up or down when searching starts or stops.
                if (isSearching) {
                    LinearProgressIndicator(
                        color = colors.accent,
                        backgroundColor = colors.bottomBackground,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2.dp),
                    )
                } else {
                    Spacer(modifier = Modifier.fillMaxWidth().height(2.dp))
                }
                val cols = rememberResponsiveColumns(3)
                LazyVerticalGrid(
                    columns = cols,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    // Lazy grid keys must be unique within the list, so dataFlow must never hold
                    // two results with the same origin, bookUrl and coverUrl. For example, "a",
                    // "b" and "c" give the key "a|b|c". Stable keys also keep each cell's state
                    // attached to its result when the list is reordered.
                    items(
                        items = items,
                        key = { "${it.origin}|${it.bookUrl}|${it.coverUrl}" },
                    ) { item ->
                        CoverItem(
                            item = item,
                            coverSlot = coverSlot,
                            onClick = { onCoverSelected(item.coverUrl.orEmpty()) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one grid cell: the caller-supplied cover above the source name. The whole column is
 * clickable, so tapping either the cover or the name selects the cover.
 */
@Composable
private fun CoverItem(
    item: SearchBook,
    coverSlot: @Composable (SearchBook, Modifier) -> Unit,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .listItemFocus()
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        // The slot must apply the modifier it receives, or the cover loses its width, padding and
        // fixed ratio. After padding, an inner width of 90 dp gives a height of 120 dp.
        coverSlot(
            item,
            Modifier
                .fillMaxWidth()
                .padding(AppTheme.DesignTokens.spacingMd)
                .aspectRatio(COVER_ASPECT),
        )
        // Limiting the name to two ellipsized lines caps the text height, so cells in a row differ
        // only slightly however long originName is.
        Text(
            text = item.originName,
            color = AppTheme.colors.primaryText,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.DesignTokens.spacingMd)
                .padding(top = AppTheme.DesignTokens.spacingDefault, bottom = AppTheme.DesignTokens.spacingMd),
        )
    }
}

/**
 * Ratio of width to height, a 3:4 portrait shape, so height is width divided by 0.75.
 */
private const val COVER_ASPECT: Float = 0.75f
