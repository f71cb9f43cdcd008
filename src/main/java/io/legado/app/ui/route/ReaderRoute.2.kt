/*
 * Helpers for the reader route that turn the packed text-area size and the reading config into a
 * layout config, and that send back presses, arrow, volume and custom page keys, dialog callbacks
 * and web-view requests to the screen model and view model. Key handlers run each turn inside a
 * PageTurnThrottle's tryTurn, with separate throttles for page turns and chapter moves. The back
 * handler checks reader states in a fixed order and returns after the first one it handles. The
 * dialog callbacks launch their saves on the given scope and clear the dialog event right away.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookChapter
import io.legado.app.data.entities.Bookmark
import io.legado.app.help.book.isNotShelf
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.ReadBookConfigShared
import io.legado.app.help.toast.Toasters
import io.legado.app.model.ReadBookPlatforms
import io.legado.app.ui.book.read.ReadBookViewModelShared
import io.legado.app.ui.book.read.ReaderDialogEvent
import io.legado.app.ui.book.read.ReaderPlatformProvider
import io.legado.app.ui.book.read.ReaderScreenModel
import io.legado.app.ui.book.read.page.turnPage
import io.legado.app.ui.book.read.page.delegate.ScrollPageDelegateCompose
import io.legado.app.ui.book.read.page.entities.PageDirectionShared
import io.legado.app.ui.compose.platform.AppShortcut
import io.legado.app.ui.compose.platform.CustomPageKeys
import io.legado.app.ui.compose.platform.PageTurnThrottle
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.PlatformCapabilityProviders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * textArea packs the width in its high 32 bits and the height in its low 32 bits, so width 1080
 * and height 2340 arrive as (1080L shl 32) or 2340. Double page is chosen by the
 * doublePageHorizontal setting. "1" always uses it. "2" uses it only when wider than tall and
 * pageAnim is not 3. "3" also uses it on tablets, with the same pageAnim rule. Any other value
 * gives single page.
 */
private fun buildLayoutConfig(
    textArea: Long,
    density: Density,
    config: ReadBookConfigShared,
    pageAnim: Int,
): ReadBookViewModelShared.LayoutConfig {
    val areaWidth = (textArea shr 32).toInt()
    val areaHeight = (textArea and 0xffffffffL).toInt()
    // fontSizePx is also the scale for letterSpacing, so the spacing is measured in font sizes:
    // 0.1 at 40px gives 4px.
    val fontSizePx = with(density) { config.textSize.sp.toPx() }
    // 横向双页判定
    val isDoublePage = when (AppConfigProviders.get().doublePageHorizontal) {
        "1" -> true
        "2" -> areaWidth > areaHeight && pageAnim != 3
        "3" -> (areaWidth > areaHeight || PlatformCapabilityProviders.get().isTablet) && pageAnim != 3
        else -> false
    }
    // Paddings and spacings are rounded to whole pixels, while text sizes stay as floats. The
    // title size is the body size plus titleSize plus 2 sp, so 18 and 0 give 20 sp.
    // lineSpacingExtra is divided by 10, so 12 becomes a multiplier of 1.2. The indent unit is a
    // fixed 20dp.
    return ReadBookViewModelShared.LayoutConfig(
        containerWidth = areaWidth,
        containerHeight = areaHeight,
        paddingLeft = with(density) { config.paddingLeft.dp.roundToPx() },
        paddingTop = with(density) { config.paddingTop.dp.roundToPx() },
        paddingRight = with(density) { config.paddingRight.dp.roundToPx() },
        paddingBottom = with(density) { config.paddingBottom.dp.roundToPx() },
        textSize = fontSizePx,
        titleTextSize = with(density) { (config.textSize + config.titleSize + 2).sp.toPx() },
        letterSpacing = config.letterSpacing * fontSizePx,
        lineSpacingMultiplier = config.lineSpacingExtra / 10f,
        paragraphSpacing = config.paragraphSpacing,
        titleTopSpacing = with(density) { config.titleTopSpacing.dp.roundToPx() },
        titleBottomSpacing = with(density) { config.titleBottomSpacing.dp.roundToPx() },
        indentSize = with(density) { 20.dp.roundToPx() },
        paragraphIndent = config.paragraphIndent,
        textFullJustify = config.textFullJustify,
        textBottomJustify = config.textBottomJustify,
        titleMode = config.titleMode,
        typeFacePath = config.textFont,
        doublePage = isDoublePage,
        boldTitle = config.textBold,
    )
}

// ===== 键盘与返回键 =====

/** 处理返回键，按优先级依次退出各状态 */
private fun handleBackPress(
    screenModel: ReaderScreenModel,
    provider: ReaderPlatformProvider,
    readAloudPauseText: String,
    navigator: AppNavigator,
    currentBookDelegate: State<Book?>,
) {
    // An active text selection or image menu wins over everything else: the menu is dismissed and
    // the selection cancelled.
    if (screenModel.selection.isActive || screenModel.selection.imageMenuShowing) {
        provider.dismissTextActionMenu(screenModel)
        screenModel.selection.cancel()
        return
    }
    // Leaving search results also restores the progress that was saved before the jump.
    if (screenModel.isShowingSearchResult) {
        screenModel.exitSearchMenu()
        screenModel.restoreLastBookProcess()
        return
    }
    // A pending earlier progress is restored unless confirmRestoreProcess is exactly false, so
    // null still restores.
    if (screenModel.lastBookProgress != null &&
        screenModel.confirmRestoreProcess != false
    ) {
        screenModel.restoreLastBookProcess()
        return
    }
    val readBookPlatform = ReadBookPlatforms.get()
    // Only a running, unpaused read-aloud is paused here. A paused one falls through to the later
    // checks.
    if (readBookPlatform.isReadAloudRun && !readBookPlatform.isReadAloudPause) {
        readBookPlatform.pauseReadAloud()
        Toasters.get().toast(readAloudPauseText)
        return
    }
    if (screenModel.menuState.autoPage) {
        provider.autoPageStop(screenModel)
        return
    }
    val book = currentBookDelegate.value
    // A book that is not on the shelf asks to be added instead of leaving, when the alert is
    // enabled. A null book always pops.
    if (book != null && book.isNotShelf() && AppConfigProviders.get().showAddToShelfAlert) {
        screenModel.postDialogEvent(ReaderDialogEvent.AddToShelfConfirm)
    } else {
        navigator.pop()
    }
}

/** 处理方向键翻页快捷键 */
private fun handleShortcut(
    screenModel: ReaderScreenModel,
    chapterTurnThrottle: PageTurnThrottle,
    pageTurnThrottle: PageTurnThrottle,
    shortcut: AppShortcut,
) {
    // Scroll mode swaps the key roles. With scrolling, left and right move between chapters and up
    // and down scroll. Otherwise left and right turn pages and up and down move between chapters.
    val scrollPageAnim = screenModel.viewModel.isScrollPageAnim
    when (shortcut.key) {
        Key.DirectionLeft, Key.DirectionRight -> {
            val isLeft = shortcut.key == Key.DirectionLeft
            if (scrollPageAnim) {
                chapterTurnThrottle.tryTurn {
                    if (isLeft) {
                        // Moving back lands on the last page of the previous chapter (toLast =
                        // true).
                        screenModel.viewModel.moveToPrevChapter(upContent = false, toLast = true)
                    } else {
                        screenModel.viewModel.moveToNextChapter(true)
                    }
                }
            } else {
                pageTurnThrottle.tryTurn {
                    turnPage(
                        screenModel.viewModel,
                        if (isLeft) PageDirectionShared.PREV else PageDirectionShared.NEXT,
                    )
                }
            }
        }

        Key.DirectionUp, Key.DirectionDown -> {
            val isUp = shortcut.key == Key.DirectionUp
            if (scrollPageAnim) {
                pageTurnThrottle.tryTurn {
                    val textPage = screenModel.viewModel.curTextPage.value
                    // Each up or down step scrolls a third of the visible height, positive for up.
                    // A 900px page scrolls 300px. A missing page or zero height falls back to a
                    // plain page turn. A delegate of another type does nothing.
                    val pageHeight = textPage?.visibleHeight?.toFloat() ?: 0f
                    if (pageHeight > 0f) {
                        (screenModel.viewModel.pageDelegate as? ScrollPageDelegateCompose)?.scrollByAnimated(
                            if (isUp) pageHeight / 3 else -pageHeight / 3,
                        )
                    } else {
                        turnPage(screenModel.viewModel, if (isUp) PageDirectionShared.PREV else PageDirectionShared.NEXT)
                    }
                }
            } else {
                chapterTurnThrottle.tryTurn {
                    if (isUp) {
                        screenModel.viewModel.moveToPrevChapter(upContent = false, toLast = true)
                    } else {
                        screenModel.viewModel.moveToNextChapter(true)
                    }
                }
            }
        }
    }
}

/** 处理音量键翻页 */
private fun handleVolumeKey(screenModel: ReaderScreenModel, volumeUp: Boolean) {
    // Volume up turns back and volume down turns forward, with no throttle in this function.
    turnPage(screenModel.viewModel, if (volumeUp) PageDirectionShared.PREV else PageDirectionShared.NEXT)
}

/** 处理自定义翻页键 */
private fun handleCustomPageKey(
    pageTurnThrottle: PageTurnThrottle,
    screenModel: ReaderScreenModel,
    customPageKeys: CustomPageKeys,
    shortcut: AppShortcut,
) {
    pageTurnThrottle.tryTurn {
        // Any key that customPageKeys does not report as a previous key turns forward.
        val direction = if (customPageKeys.isPrev(shortcut.key)) PageDirectionShared.PREV else PageDirectionShared.NEXT
        turnPage(screenModel.viewModel, direction)
    }
}

// ===== 对话框事件 / 内嵌 WebView =====

private fun onTextAreaSizeChanged(textAreaSize: MutableState<IntSize>, it: IntSize) {
    textAreaSize.value = it
}

/**
 * The book's origin and originName are passed with the URL so the web view is tied to that book
 * source.
 */
private fun openWebViewForUrl(book: Book, url: String) {
    PlatformCapabilityProviders.get().openWebView(
        url = url,
        sourceOrigin = book.origin,
        sourceName = book.originName,
    )
}

/** 书签编辑保存回调 */
private fun onBookmarkUpdated(
    scope: CoroutineScope,
    screenModel: ReaderScreenModel,
    updated: Bookmark,
) {
    // The save runs on the scope, and the dialog is cleared without waiting for it to finish.
    scope.launch { saveBookmark(updated) }
    screenModel.clearDialogEvent()
}

/** 章节编辑保存回调 */
private fun onChapterEdited(
    screenModel: ReaderScreenModel,
    chapter: BookChapter?,
    scope: CoroutineScope,
    edited: String,
) {
    val book = screenModel.viewModel.book.value
    // When the book or chapter is null nothing is saved, but the dialog is still cleared.
    if (book != null && chapter != null) {
        scope.launch { saveChapterEdit(screenModel, book, chapter, edited) }
    }
    screenModel.clearDialogEvent()
}

private fun onChapterRenamed(screenModel: ReaderScreenModel, newTitle: String) {
    // The rename always applies to the chapter at the current durChapterIndex.
    val index = screenModel.viewModel.durChapterIndex.value
    screenModel.viewModel.renameChapter(index, newTitle)
}
