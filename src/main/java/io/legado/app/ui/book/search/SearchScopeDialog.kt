/*
 * Shows a dialog where the user limits a search either to a set of source groups or to one book
 * source, then reports the choice as a SearchScope. Groups and sources come from the caller when
 * given; otherwise groups are read from the database once, and sources are collected as a flow
 * that is requeried whenever the filter text changes. SearchScopeDialog holds all selection and
 * filter state in remembered variables. ScopeTitleBar keeps no state of its own: it receives the
 * filter state and reports changes back through callbacks. Each mode keeps its own selection
 * across mode switches, but only the active mode's selection is confirmed.
 */
package io.legado.app.ui.book.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import io.legado.app.data.AppDbProviders
import io.legado.app.data.entities.BookSourcePart
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.RadioChip
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.all_source
import legado.ui.generated.resources.book_source
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.group
import legado.ui.generated.resources.ic_arrow_back
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.outline_filter_alt_24
import legado.ui.generated.resources.screen
import legado.ui.generated.resources.search_scope
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * 书源搜索范围选择 Dialog：按「分组」或「书源」选择搜索范围。
 */
@Composable
fun SearchScopeDialog(
    // null = 从数据库加载：分组一次性读取，书源按「筛选」框文本订阅。非 null = 直接使用传入数据。
    groups: List<String>? = null,
    sources: List<BookSourcePart>? = null,
    // 用户确认后回调选择结果：SearchScope(source) | SearchScope(groups) | SearchScope("")。
    onConfirm: (SearchScope) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors

    // 单次会话状态：groupMode=true 时显示分组列表、selectedGroups 是当前选中集合；
    // 否则显示书源列表、selectedSource 是当前选中的单条。screenText/showScreen 是「筛选」输入态。
    var groupMode by remember { mutableStateOf(true) }
    // screenText feeds two paths. It is the restart key for the database query, and it is the
    // input for the in-memory filter of injected sources.
    var screenText by remember { mutableStateOf("") }
    var showScreen by remember { mutableStateOf(false) }
    // Duplicates cannot build up here, because the toggle below only adds a group that is not
    // already present. The list keeps groups in the order they were clicked.
    var selectedGroups by remember { mutableStateOf<List<String>>(emptyList()) }
    // Rows are highlighted by comparing this value with == against each visible item. After a
    // reload, the highlight therefore depends on how BookSourcePart defines equality.
    var selectedSource by remember { mutableStateOf<BookSourcePart?>(null) }

    // 数据库结果：仅当 [groups] / [sources] 为 null 时使用。
    var dbGroups by remember { mutableStateOf<List<String>>(emptyList()) }
    var dbSources by remember { mutableStateOf<List<BookSourcePart>>(emptyList()) }

    // 未传入分组时从数据库加载一次。
    if (groups == null) {
        // The effect is keyed on Unit, so it runs once while this branch stays in composition. If
        // groups later becomes non-null, the branch leaves composition and the effect is
        // cancelled. If groups becomes null again, the groups are loaded again.
        LaunchedEffect(Unit) {
            dbGroups = withContext(ioDispatcher) {
                AppDbProviders.get().bookSourceDao.allGroups()
            }
        }
    }
    // 未传入书源时按「筛选」框文本订阅数据库。
    if (sources == null) {
        // Each change of screenText cancels the running collection and starts a new query. Typing
        // "ab" therefore runs flowSearch("a"), then cancels it and runs flowSearch("ab"). The key
        // is not trimmed here, so text made only of spaces goes to flowSearch rather than flowAll.
        LaunchedEffect(screenText) {
            val key = screenText
            AppDbProviders.get().bookSourceDao.let {
                val flow = if (key.isEmpty()) {
                    it.flowAll()
                } else {
                    it.flowSearch(key)
                }
                // catch is placed before flowOn, so the query and the error swallowing both run on
                // ioDispatcher. An error ends the flow and dbSources keeps its last list. conflate
                // drops intermediate lists when the UI collects more slowly than the database
                // emits.
                flow
                    // 出错时忽略
                    .catch { }
                    .flowOn(ioDispatcher)
                    .conflate()
                    .collect { list -> dbSources = list }
            }
        }
    }

    // 传入的书源按「筛选」框在内存中过滤；groups 走传入值或 DB 结果。
    val injectedSources = remember(sources, screenText) {
        val s = screenText.trim()
        val raw = sources.orEmpty()
        if (s.isEmpty()) raw
        else raw.filter {
            it.bookSourceName.contains(s, ignoreCase = true) ||
                it.bookSourceUrl.contains(s, ignoreCase = true) ||
                (it.bookSourceGroup ?: "").contains(s, ignoreCase = true)
        }
    }
    // Injected data always takes precedence. The database results only fill in when the matching
    // parameter is null.
    val visibleGroups = groups ?: dbGroups
    // Injected sources are filtered in memory, while database sources were already filtered by the
    // query key.
    val visibleSources = if (sources == null) dbSources else injectedSources

    AppDialog(
        onDismiss,
        AppDialogSizes.properties(),
    ) {
        Surface(
            modifier = Modifier.appDialogSize(true),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = colors.fillet,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 标题栏：标题 / 书源模式下的「筛选」输入框
                ScopeTitleBar(
                    groupMode = groupMode,
                    showScreen = showScreen,
                    screenText = screenText,
                    onScreenTextChange = { screenText = it },
                    onShowScreenChange = { next ->
                        showScreen = next
                        if (!next) screenText = ""
                    },
                )
                // 分组 / 书源 单选切换
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.DesignTokens.spacingDefault),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Selecting the group chip also hides and clears the filter. When the user
                    // returns to source mode, the full source list shows again.
                    RadioChip(
                        text = stringResource(Res.string.group),
                        checked = groupMode,
                        onClick = {
                            groupMode = true
                            // 切换分页时清除「筛选」输入
                            showScreen = false
                            screenText = ""
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // The source chip leaves the filter untouched. It is already empty in that
                    // case, because group mode never shows the filter field.
                    RadioChip(
                        text = stringResource(Res.string.book_source),
                        checked = !groupMode,
                        onClick = { groupMode = false },
                        modifier = Modifier.weight(1f),
                    )
                }

                // 列表区：撑开剩余空间
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    if (groupMode) {
                        LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            // Each group name is used as the item key, so every name in
                            // visibleGroups must be unique.
                            items(items = visibleGroups, key = { it }) { group ->
                                val isActive = group in selectedGroups
                                // 点击切换该分组的选中态
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // isActive is read at composition time. Every click
                                            // changes selectedGroups, which triggers
                                            // recomposition, so the captured value is current on
                                            // the next click.
                                            selectedGroups = if (isActive) {
                                                selectedGroups - group
                                            } else {
                                                selectedGroups + group
                                            }
                                        }
                                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault, vertical = AppTheme.DesignTokens.spacingSm),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text = group,
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(horizontal = AppTheme.DesignTokens.spacingSm),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        color = if (isActive) colors.accent else colors.primaryText,
                                        fontSize = 16.sp,
                                    )
                                }
                            }
                        }
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            // Items are keyed by bookSourceUrl, so every URL in visibleSources
                            // must be unique. Only one source can be selected: clicking another
                            // row replaces the selection.
                            items(items = visibleSources, key = { it.bookSourceUrl }) { source ->
                                val isActive = selectedSource == source
                                // 点击选中该书源
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { selectedSource = source }
                                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault, vertical = AppTheme.DesignTokens.spacingSm),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text = source.bookSourceName,
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(horizontal = AppTheme.DesignTokens.spacingSm),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        color = if (isActive) colors.accent else colors.primaryText,
                                        fontSize = 16.sp,
                                    )
                                }
                            }
                        }
                    }
                }

                // 底栏：全部（重置为空字符串）/ 取消 / 确定
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This confirms an empty-string scope at once and ignores both selections. The
                    // button does not call onDismiss, so closing the dialog is up to the caller's
                    // onConfirm.
                    AppTextButton(
                        text = stringResource(Res.string.all_source),
                        onClick = { onConfirm(SearchScope("")) },
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // Cancel passes onDismiss through unchanged, so the selections made here are
                    // discarded without calling onConfirm.
                    AppTextButton(
                        text = stringResource(Res.string.cancel),
                        color = colors.secondaryText,
                        onClick = onDismiss,
                    )
                    AppTextButton(
                        text = stringResource(Res.string.ok),
                        onClick = {
                            val scope = if (groupMode) {
                                // The groups are passed in click order, for example ["A", "B"].
                                // With nothing selected this becomes a scope built from an empty
                                // list, not from an empty string.
                                SearchScope(selectedGroups)
                            } else {
                                // In source mode with no selection, the result is the same as
                                // pressing the all-sources button.
                                selectedSource?.let { SearchScope(it) } ?: SearchScope("")
                            }
                            onConfirm(scope)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws the dialog header, choosing between the title and the filter input. It shows the input
 * only when source mode is active and showScreen is true. Every change is reported through
 * onScreenTextChange or onShowScreenChange, and the caller owns the state.
 */
@Composable
private fun ScopeTitleBar(
    groupMode: Boolean,
    showScreen: Boolean,
    screenText: String,
    onScreenTextChange: (String) -> Unit,
    onShowScreenChange: (Boolean) -> Unit,
) {
    val colors = AppTheme.colors
    // The requester is remembered so that the same instance is attached to the field and used to
    // request focus across recompositions.
    val focusRequester = remember { FocusRequester() }
    // 标题模式显示「搜索范围」，书源模式另带筛选按钮；
    // 点击筛选后切换为「返回箭头 + 输入框」。
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bottomBackground)
            .heightIn(min = AppTheme.DesignTokens.viewHeightMax),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both conditions are checked. A showScreen value of true is ignored in group mode, so the
        // field can appear only in source mode.
        if (!groupMode && showScreen) {
            // 输入模式：左侧返回箭头收起输入框
            IconButton(onClick = { onShowScreenChange(false) }) {
                Icon(
                    painter = painterResource(Res.drawable.ic_arrow_back),
                    contentDescription = null,
                    tint = colors.primaryText,
                )
            }
            AppSearchField(
                screenText,
                onScreenTextChange,
                stringResource(Res.string.screen),
                Modifier.weight(1f),
                Modifier.focusRequester(focusRequester),
            )
            // The effect runs each time this branch enters composition. Effects run after the
            // composition is applied, so the focusRequester modifier is already attached when
            // focus is requested, and every opening of the field focuses it.
            androidx.compose.runtime.LaunchedEffect(Unit) { focusRequester.requestFocus() }
        } else {
            // 标题模式：显示「搜索范围」；书源模式带筛选按钮
            Text(
                text = stringResource(Res.string.search_scope),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = AppTheme.DesignTokens.spacingLg),
                color = colors.primaryText,
                fontSize = 20.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The filter button appears only in source mode. Groups have no filter.
            if (!groupMode) {
                IconButton(onClick = { onShowScreenChange(true) }) {
                    Icon(
                        painter = painterResource(Res.drawable.outline_filter_alt_24),
                        contentDescription = stringResource(Res.string.screen),
                        tint = colors.primaryText,
                    )
                }
            }
        }
    }
}
