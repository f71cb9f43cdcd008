/*
 * Renders the book-info edit form as a stateless view: every shown value is read from
 * BookInfoEditUiState and every tap or keystroke is passed to a callback on BookInfoEditUiActions.
 * A text edit therefore goes out through its onXChange callback and only appears on screen once
 * new state comes back and triggers recomposition. The caller draws the cover through coverSlot,
 * which receives state.book and a width modifier. Save and back are reported from the title bar.
 * TypeSelector turns state.typeIndex into a localized label and reports the chosen index; its
 * open/closed flag is the only state held here.
 */
package io.legado.app.ui.book.info.edit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.legado.app.data.entities.Book
import io.legado.app.ui.compose.component.AppDropdownMenu
import io.legado.app.ui.compose.component.AppOutlinedButton
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.theme.AppTheme

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.author
import legado.ui.generated.resources.book_info_edit
import legado.ui.generated.resources.book_intro
import legado.ui.generated.resources.book_name
import legado.ui.generated.resources.book_type
import legado.ui.generated.resources.book_url
import legado.ui.generated.resources.change_cover_source
import legado.ui.generated.resources.cover_path
import legado.ui.generated.resources.ic_arrow_drop_down
import legado.ui.generated.resources.refresh_cover
import legado.ui.generated.resources.select_local_image

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringArrayResource
import org.jetbrains.compose.resources.stringResource

/**
 * 书籍信息编辑页面内容
 *
 * - 顶部使用 [AppTitleBar]
 */
@Composable
fun BookInfoEditScreen(
    state: BookInfoEditUiState,
    actions: BookInfoEditUiActions,
    coverSlot: @Composable (Book, Modifier) -> Unit,
) {
    // imePadding and navigationBarsPadding are applied after fillMaxSize, so the whole form is
    // inset and its fields stay above the soft keyboard and the navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .navigationBarsPadding()
    ) {
        // 标题栏
        AppTitleBar(
            title = stringResource(Res.string.book_info_edit),
            onBack = { actions.onBack() },
            actions = {
                IconButton(
                    onClick = { actions.onSave() },
                ) {
                    // The icon has no content description, and the button only calls
                    // actions.onSave; any checking or storing of the edited values is left to
                    // whatever implements the actions.
                    Icon(Icons.Filled.Check, null)
                }
            },
        )

        // ── 封面 + 基本信息 ──
        Row(
            modifier = Modifier.padding(
                horizontal = AppTheme.DesignTokens.spacingDefault,
                vertical = 0.dp
            )
        ) {
            // Only the width (110dp) is fixed here; the slot decides what to draw and how tall it
            // is, and it receives the whole Book rather than the edited coverUrl.
            coverSlot(
                state.book,
                Modifier.width(110.dp),
            )
            // weight(1f) gives this column whatever row width is left after the 110dp cover, so
            // the name and author fields grow or shrink with the screen instead of having a fixed
            // size.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = AppTheme.DesignTokens.spacingXs),
            ) {
                // 书名输入（下划线风格）
                AppUnderlineTextField(
                    value = state.name,
                    onValueChange = { actions.onNameChange(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = stringResource(Res.string.book_name),
                    singleLine = true,
                )
                // 作者输入（下划线风格）
                AppUnderlineTextField(
                    value = state.author,
                    onValueChange = { actions.onAuthorChange(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = stringResource(Res.string.author),
                    singleLine = true,
                )
                // 书籍类型选择
                TypeSelector(state = state, actions = actions)
            }
        }

        // ── 其他字段（可滚动）──
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = AppTheme.DesignTokens.spacingXs,
                    vertical = 0.dp
                )
        ) {
            // 封面路径（下划线风格）
            AppUnderlineTextField(
                value = state.coverUrl,
                onValueChange = { actions.onCoverUrlChange(it) },
                modifier = Modifier.fillMaxWidth(),
                label = stringResource(Res.string.cover_path),
            )
            // 封面操作按钮
            Row(
                modifier = Modifier.padding(
                    horizontal = AppTheme.DesignTokens.spacingXs,
                    vertical = 0.dp
                ),
            ) {
                // Like the other two cover buttons, this one only forwards the event; any new
                // cover must come back through state for the field and the cover slot to change.
                AppOutlinedButton(
                    onClick = { actions.onSelectCover() },
                    text = stringResource(Res.string.select_local_image),
                )
                // The horizontal padding on both sides of the middle button is what spaces the
                // three buttons apart, since the Row adds no arrangement spacing of its own.
                AppOutlinedButton(
                    onClick = { actions.onChangeCoverSource() },
                    text = stringResource(Res.string.change_cover_source),
                    modifier = Modifier.padding(
                        horizontal = AppTheme.DesignTokens.spacingMd,
                        vertical = 0.dp
                    ),
                )
                // Refreshing reports the event only and passes no URL, so the action decides which
                // source to reload from.
                AppOutlinedButton(
                    onClick = { actions.onRefreshCover() },
                    text = stringResource(Res.string.refresh_cover),
                )
            }
            // 简介（下划线风格）
            AppUnderlineTextField(
                value = state.intro,
                onValueChange = { actions.onIntroChange(it) },
                modifier = Modifier.fillMaxWidth(),
                label = stringResource(Res.string.book_intro),
            )
            // 书籍 URL（下划线风格）
            AppUnderlineTextField(
                value = state.bookUrl,
                onValueChange = { actions.onBookUrlChange(it) },
                modifier = Modifier.fillMaxWidth(),
                label = stringResource(Res.string.book_url),
            )
        }
    }
}

/**
 * 书籍类型选择器
 */
@Composable
private fun TypeSelector(
    state: BookInfoEditUiState,
    actions: BookInfoEditUiActions,
) {
    // The array order defines what each index means: a position in this list is what onTypeChange
    // receives and what state.typeIndex is read back against.
    val bookTypes = stringArrayResource(Res.array.book_type)
    // The open flag is kept in remember rather than in the UI state, so it survives recomposition
    // but resets to closed if TypeSelector leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.padding(start = AppTheme.DesignTokens.spacingXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(Res.string.book_type),
            color = AppTheme.colors.primaryText,
            fontSize = 14.sp,
        )
        Box {
            // Tapping the current label and arrow opens the menu; the surrounding Box anchors the
            // dropdown to this row.
            Row(
                modifier = Modifier
                    .clickable { expanded = true }
                    .padding(
                        horizontal = AppTheme.DesignTokens.spacingDefault,
                        vertical = AppTheme.DesignTokens.spacingXs,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // getOrElse falls back to the first entry for an out-of-range index, e.g.
                // typeIndex 5 or -1 with a three-item array shows bookTypes[0].
                Text(
                    text = bookTypes.getOrElse(state.typeIndex) { bookTypes[0] },
                    color = AppTheme.colors.primaryText,
                    fontSize = 14.sp,
                )
                Icon(
                    painter = painterResource(Res.drawable.ic_arrow_drop_down),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = AppTheme.colors.secondaryText,
                )
            }
            // Dismissing by tapping outside or pressing back only closes the menu and leaves the
            // type unchanged.
            AppDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Each item reports its own position and then closes the menu; the label above
                // changes only after the caller updates state.typeIndex.
                bookTypes.forEachIndexed { index, s ->
                    DropdownMenuItem(
                        onClick = {
                            actions.onTypeChange(index)
                            expanded = false
                        },
                    ) {
                        // Menu items show the raw array strings in the same order as the indices
                        // they report.
                        Text(
                            text = s,
                            color = AppTheme.colors.primaryText,
                        )
                    }
                }
            }
        }
    }
}
