/*
 * Shared Compose building blocks for a file-import screen. The scaffold stacks, from top to
 * bottom, a caller-supplied title bar, an optional path line, a 2dp loading strip, a weighted grid
 * area with an empty-state overlay, and a caller-supplied action bar. Callers fill the grid
 * through a LazyGridScope lambda, usually with ImportFileRow items. Each row picks one leading
 * icon or checkbox by a fixed priority and shows tag, size and date only for plain files. The two
 * dropdown items give the sort menu and action menus the same theme text color.
 */
package io.legado.app.ui.book.import_

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.constant.AppConst
import io.legado.app.constant.dateFormat
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppMenuCheckbox
import io.legado.app.ui.compose.component.FastScrollLazyVerticalGrid
import io.legado.app.ui.compose.component.rememberResponsiveColumns
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.compose.theme.LocalEInk
import io.legado.app.utils.ColorUtils
import io.legado.app.utils.ConvertUtils
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.ic_book_has
import legado.ui.generated.resources.ic_folder
import legado.ui.generated.resources.ic_folder_open
import org.jetbrains.compose.resources.painterResource

/**
 * 文件导入通用 UI：顶部路径/标题、刷新条、文件行、空状态占位
 */

@Composable
fun ImportScaffold(
    path: String?,
    loading: Boolean,
    emptyVisible: Boolean,
    emptyText: String,
    titleBar: @Composable () -> Unit,
    actionBar: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    listContent: LazyGridScope.() -> Unit
) {
    // Theme colors are read once here and reused by the path text and the empty-state text below.
    val c = AppTheme.colors
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        titleBar()
        // A null path removes the line entirely. An empty string still takes up a padded, blank
        // row.
        if (path != null) {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = AppTheme.DesignTokens.spacingLg,
                        vertical = AppTheme.DesignTokens.spacingDefault
                    ),
                text = path,
                color = c.secondaryText,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        ImportRefreshBar(loading)
        // weight(1f) gives this Box all the height left after the title bar, path and refresh bar.
        // The action bar therefore stays pinned at the bottom. Without the weight, the fillMaxSize
        // grid would claim the whole column and push actionBar out of view.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The column spec comes from rememberResponsiveColumns called with 1, and the grid
            // lays its items out by that spec.
            val columns = rememberResponsiveColumns(1)
            FastScrollLazyVerticalGrid(
                columns = columns,
                modifier = Modifier.fillMaxSize(),
                content = { listContent() }
            )
            // The empty text is drawn over the grid inside the same Box, not in place of it.
            // Whether it shows depends only on emptyVisible, which the caller decides, so it is
            // never derived from what listContent added.
            if (emptyVisible) {
                Text(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(AppTheme.DesignTokens.spacingLg),
                    text = emptyText,
                    color = c.secondaryText
                )
            }
        }
        // The action bar comes last, directly below the weighted box.
        actionBar()
    }
}

@Composable
fun ImportRefreshBar(loading: Boolean, modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    // Every branch takes exactly 2dp of height, so turning loading on or off never shifts the path
    // line or the list.
    if (loading) {
        // When LocalEInk is true, a static solid accent strip replaces the animated indicator.
        if (LocalEInk.current) {
            Box(
                modifier = modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(c.accent)
            )
        } else {
            // This is the indeterminate form, since no progress value is passed. The transparent
            // track means only the moving accent segment is visible.
            LinearProgressIndicator(
                modifier = modifier.fillMaxWidth().height(2.dp),
                color = c.accent,
                backgroundColor = Color.Transparent
            )
        }
    } else {
        // An empty placeholder of the same height used while nothing is loading.
        Spacer(modifier.height(2.dp))
    }
}

@Composable
fun ImportFileRow(
    name: String,
    isDir: Boolean,
    isUpDir: Boolean,
    checkable: Boolean,
    checked: Boolean,
    onBookShelf: Boolean,
    tag: String,
    size: Long,
    lastModified: Long,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    val c = AppTheme.colors
    // The row has a fixed height of 60dp. When onLongClick is null, combinedClickable attaches no
    // long-press action and only onClick fires.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick
            )
            .padding(vertical = AppTheme.DesignTokens.spacingXs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The 52dp leading slot is always reserved, even when nothing is drawn in it, so names
        // line up across all rows.
        Box(modifier = Modifier.size(52.dp)) {
            // Only the first matching case is drawn, in this order: up-dir, dir, checkable, on
            // shelf. For example, a checkable file that is also on the bookshelf shows the
            // checkbox, not the book icon.
            if (isUpDir) {
                RowIcon(
                    painter = painterResource(Res.drawable.ic_folder_open),
                    modifier = Modifier.align(Alignment.Center)
                )
            } else if (isDir) {
                RowIcon(
                    painter = painterResource(Res.drawable.ic_folder),
                    modifier = Modifier.align(Alignment.Center)
                )
            } else if (checkable) {
                // onCheckedChange is null, so the checkbox only displays the state. Checking goes
                // through the row's onClick, and the caller then passes a new checked value.
                AppCheckbox(
                    checked = checked,
                    onCheckedChange = null,
                    modifier = Modifier.align(Alignment.Center)
                )
            } else if (onBookShelf) {
                RowIcon(
                    painter = painterResource(Res.drawable.ic_book_has),
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(
                    start = AppTheme.DesignTokens.spacingXs,
                    end = AppTheme.DesignTokens.spacingLg
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = name,
                color = c.primaryText,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Tag, size and date are shown only for files. Both folder kinds show just the name.
            if (!isDir && !isUpDir) {
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The tag text contrasts with its accent background, for example black on a
                    // light accent and white on a dark one.
                    val tagTextColor = if (ColorUtils.isColorLight(c.accent.toArgb())) {
                        Color.Black
                    } else {
                        Color.White
                    }
                    // The tag is capped at 50dp wide on one line and sets no overflow, so a long
                    // tag is cut off at the edge.
                    Text(
                        text = tag,
                        modifier = Modifier
                            .widthIn(max = 50.dp)
                            .clip(AppTheme.DesignTokens.shapeSm)
                            .background(c.accent)
                            .padding(horizontal = AppTheme.DesignTokens.spacingXs),
                        color = tagTextColor,
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                    // The raw byte count is turned into readable text by
                    // ConvertUtils.formatFileSize.
                    Text(
                        text = ConvertUtils.formatFileSize(size),
                        modifier = Modifier.padding(start = AppTheme.DesignTokens.spacingLg),
                        color = c.secondaryText,
                        fontSize = 14.sp
                    )
                    // lastModified is passed as a Long straight to the shared AppConst.dateFormat.
                    Text(
                        text = AppConst.dateFormat.format(lastModified),
                        modifier = Modifier.padding(start = AppTheme.DesignTokens.spacingLg),
                        color = c.secondaryText,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

@Composable
private fun RowIcon(painter: Painter, modifier: Modifier) {
    // contentDescription is null, so accessibility services treat the icon as decorative. The tint
    // keeps it in the primary text color.
    Icon(
        painter = painter,
        contentDescription = null,
        modifier = modifier.size(24.dp),
        tint = AppTheme.colors.primaryText
    )
}

@Composable
fun ImportSortItem(
    text: String,
    checked: Boolean,
    onClick: () -> Unit
) {
    val c = AppTheme.colors
    // The item content is laid out in a row, which is what lets the Spacer below use weight.
    DropdownMenuItem(onClick = onClick) {
        Text(text, color = c.primaryText)
        // The spacer takes up all the free width, pushing the check mark to the trailing edge.
        Spacer(Modifier.weight(1f))
        AppMenuCheckbox(checked = checked)
    }
}

@Composable
fun ImportMenuItem(
    text: String,
    onClick: () -> Unit
) {
    // A plain text item with no check state, used for single actions.
    DropdownMenuItem(onClick = onClick) {
        Text(text, color = AppTheme.colors.primaryText)
    }
}
