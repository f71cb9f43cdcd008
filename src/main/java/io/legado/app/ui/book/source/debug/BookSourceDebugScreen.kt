/*
 * Renders the book-source debug screen: a title bar with a query field and an overflow menu, a log
 * list, a loading spinner and an optional help panel laid over the log. All data comes from the
 * immutable BookSourceDebugUiState, and every user gesture is forwarded to
 * BookSourceDebugUiActions, so the screen keeps no business state of its own. The only local state
 * is focus: the query field is focused on entry, and focus is cleared when a search is submitted
 * or when clearFocusSignal emits. Help chips and menu items do nothing themselves beyond calling
 * their matching action.
 */
package io.legado.app.ui.book.source.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.component.AppFilletTextButton
import io.legado.app.ui.compose.component.AppSearchField
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.OverflowMenu
import io.legado.app.ui.compose.theme.AppTheme
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.book_src
import legado.ui.generated.resources.content_src
import legado.ui.generated.resources.debug_book_info_hint
import legado.ui.generated.resources.debug_content_hint
import legado.ui.generated.resources.debug_explore_hint
import legado.ui.generated.resources.debug_search_hint
import legado.ui.generated.resources.debug_source
import legado.ui.generated.resources.debug_toc_hint
import legado.ui.generated.resources.help
import legado.ui.generated.resources.refresh_explore
import legado.ui.generated.resources.review_src
import legado.ui.generated.resources.search_book_key
import legado.ui.generated.resources.search_src
import legado.ui.generated.resources.system
import legado.ui.generated.resources.toc_src
import org.jetbrains.compose.resources.stringResource

/**
 * Callers recompose this with a new state after each action; clearFocusSignal defaults to an empty
 * flow, so focus is only cleared by a submitted search.
 */
@Composable
fun BookSourceDebugScreen(
    state: BookSourceDebugUiState,
    actions: BookSourceDebugUiActions,
    clearFocusSignal: Flow<Unit> = emptyFlow(),
) {
    val colors = AppTheme.colors
    // The log text colour follows the theme's dark flag, so it flips when the theme changes and
    // the screen recomposes.
    val logTextColor = if (colors.isDark) {
        Color(0xFFFFFFFF)
    } else {
        Color(0xDE000000)
    }
    val focusManager = LocalFocusManager.current
    val searchFocus = remember { FocusRequester() }
    // Mirrors the query field's focus; the request loop below reads it to know when to stop.
    var searchFocused by remember { mutableStateOf(false) }

    // 每帧请求焦点，直到搜索框真正获得焦点
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so this loop runs once per entry into composition; if the
        // field loses focus later, it is not asked for focus again.
        while (!searchFocused) {
            searchFocus.requestFocus()
            withFrameNanos { }
        }
    }

    // Keyed on the flow itself, so passing a different Flow instance cancels the old collector and
    // starts a new one; each emission clears focus, which in turn reports false through
    // onFocusChanged.
    LaunchedEffect(clearFocusSignal) {
        clearFocusSignal.collect { focusManager.clearFocus() }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Submitting from the keyboard clears focus before calling onSubmitQuery, so the keyboard
        // closes and the focus callbacks fire before the query is handled.
        AppTitleBar(
            title = stringResource(Res.string.debug_source),
            onBack = { actions.onBack() },
            actions = {
                AppSearchField(
                    value = state.query,
                    onValueChange = { actions.onQueryChange(it) },
                    placeholder = stringResource(Res.string.search_book_key),
                    modifier = Modifier.weight(1f),
                    textFieldModifier = Modifier
                        .focusRequester(searchFocus)
                        .onFocusChanged { fs ->
                            searchFocused = fs.isFocused
                            // The local flag and the action both receive every focus change,
                            // including the initial true that ends the request loop.
                            actions.onSearchFocusChanged(fs.isFocused)
                        },
                    onSearch = {
                        focusManager.clearFocus()
                        actions.onSubmitQuery()
                    },
                )
            },
            overflowActions = {
                DebugActions(actions = actions)
            },
        )

        // Children of the Box are stacked in order: the log list at the bottom, then the spinner,
        // then the help panel, so the panel covers the log when shown.
        Box(modifier = Modifier.fillMaxSize()) {
            val logListState = rememberLazyListState()

            // Declared locally so both branches below reuse one list body; logListState is
            // remembered outside it, so the scroll position is kept when the branch switches.
            @Composable
            fun LogList() {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = logListState,
                    contentPadding = WindowInsets.navigationBars.asPaddingValues(),
                ) {
                    items(state.logs) { log ->
                        Text(
                            text = log,
                            color = logTextColor,
                        )
                    }
                }
            }

            // With help shown the log is not wrapped in SelectionContainer, so log text cannot be
            // selected while the panel is on screen.
            if (state.helpVisible) {
                LogList()
            } else {
                SelectionContainer {
                    LogList()
                }
            }

            // The spinner overlays the top of the log and does not block it; it is shown only
            // while state.loading is true.
            if (state.loading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(AppTheme.DesignTokens.spacingDefault)
                        .size(36.dp),
                    color = colors.accent,
                    strokeWidth = 2.dp,
                )
            }

            // Drawn last so it sits on top; it fills the width but only as much height as its
            // content needs, up to the Box height, beyond which it scrolls.
            if (state.helpVisible) {
                HelpPanel(
                    state = state,
                    actions = actions,
                )
            }
        }
    }
}

/**
 * Every item first dismisses the menu and then calls its action, so the menu is closed before the
 * action changes any state.
 */
@Composable
private fun DebugActions(
    actions: BookSourceDebugUiActions,
) {
    OverflowMenu { dismiss ->
        MenuItem(stringResource(Res.string.search_src)) {
            dismiss()
            actions.onShowSearchSrc()
        }
        MenuItem(stringResource(Res.string.book_src)) {
            dismiss()
            actions.onShowBookSrc()
        }
        MenuItem(stringResource(Res.string.toc_src)) {
            dismiss()
            actions.onShowTocSrc()
        }
        MenuItem(stringResource(Res.string.content_src)) {
            dismiss()
            actions.onShowContentSrc()
        }
        MenuItem(stringResource(Res.string.review_src)) {
            dismiss()
            actions.onShowReviewSrc()
        }

        MenuItem(stringResource(Res.string.refresh_explore)) {
            dismiss()
            actions.onRefreshExplore()
        }
        MenuItem(stringResource(Res.string.help)) {
            dismiss()
            actions.onShowHelp()
        }
    }
}

/**
 * A dropdown entry whose text uses the theme's primary text colour.
 */
@Composable
private fun MenuItem(
    text: String,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        onClick = onClick,
    ) {
        Text(
            text = text,
            color = AppTheme.colors.primaryText,
        )
    }
}

/**
 * Pairs each hint label with a sample chip; the first two chips and the explore chip take their
 * text from state, and the rest show fixed sample text.
 */
@Composable
private fun HelpPanel(
    state: BookSourceDebugUiState,
    actions: BookSourceDebugUiActions,
) {
    val colors = AppTheme.colors

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.background)
            .verticalScroll(rememberScrollState())
            .padding(AppTheme.DesignTokens.spacingLg),
    ) {
        HelpLabel(stringResource(Res.string.debug_search_hint))

        Row {
            FilletChip(
                text = state.textMy,
                onClick = { actions.onChipMyClick() },
            )

            FilletChip(
                text = stringResource(Res.string.system),
                onClick = { actions.onChipSystemClick() },
            )
        }

        HelpLabel(stringResource(Res.string.debug_explore_hint))

        FilletChip(
            text = state.textFx,
            onLongClick = { actions.onChipFxLongClick() },
            onClick = {
                if (!state.textFx.startsWith("ERROR:")) {
                    actions.onChipFxClick()
                }
            },
        )

        HelpLabel(stringResource(Res.string.debug_book_info_hint))

        FilletChip(
            text = "https://m.qidian.com/book/1015609210",
            onClick = {
                if (state.query.isNotBlank()) {
                    actions.onChipDetailClick()
                }
            },
        )

        HelpLabel(stringResource(Res.string.debug_toc_hint))

        // This chip always calls its action; its text is only displayed, and the handler is not
        // given it.
        FilletChip(
            text = "++https://www.zhaishuyuan.com/read/30394",
            onClick = { actions.onChipTocClick() },
        )

        HelpLabel(stringResource(Res.string.debug_content_hint))

        FilletChip(
            text = "--https://www.zhaishuyuan.com/chapter/30394/20940996",
            onClick = { actions.onChipContentClick() },
        )
    }
}

/**
 * A label in secondary text colour at 14 sp, placed above each sample chip.
 */
@Composable
private fun HelpLabel(text: String) {
    Text(
        text = text,
        color = AppTheme.colors.secondaryText,
        fontSize = 14.sp,
    )
}

/**
 * onLongClick defaults to null, so only chips that pass one react to long presses; singleLine is
 * false, so long sample text wraps instead of being cut off.
 */
@Composable
private fun FilletChip(
    text: String,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    AppFilletTextButton(
        text = text,
        singleLine = false,
        onLongClick = onLongClick,
        onClick = onClick,
    )
}
