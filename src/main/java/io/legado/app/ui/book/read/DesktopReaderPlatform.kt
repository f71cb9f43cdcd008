/*
 * The reader on the desktop: no battery to read (always full), the text-selection and image menus
 * over the page, and the read menu whose buttons open the reader's dialogs and routes.
 */
package io.legado.app.ui.book.read

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import io.legado.app.data.AppDbProviders
import io.legado.app.help.book.BookStorageProviders
import io.legado.app.help.book.isEpub
import io.legado.app.help.book.isLocal
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.ReadBookConfigProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.showSourceLogin
import io.legado.app.ui.book.read.ReadMenuAction.*
import io.legado.app.ui.book.read.page.ReaderImages
import io.legado.app.ui.compose.platform.dispatchBack
import io.legado.app.ui.reader.ReaderImageActionMenu
import io.legado.app.ui.reader.ReaderImageActions
import io.legado.app.ui.reader.ReaderTextActions
import io.legado.app.ui.reader.ReaderTextSelection
import io.legado.app.ui.reader.buildReaderImageActionMenuRequest
import io.legado.app.ui.reader.readerMenuAnchor
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.toRouteRef
import io.legado.app.ui.widget.dialog.loadPhotoBytes
import io.legado.app.ui.widget.dialog.savePhotoImage
import kotlinx.coroutines.launch
import java.util.Base64

/**
 * The desktop side of the reader: selection and image menus, read-aloud controls and auto paging
 * are handed to the shared reader through these overrides.
 */
object DesktopReaderPlatformProvider : ReaderPlatformProvider {
    override fun getBatteryLevel() = 100

    override fun createMenuController(navigator: AppNavigator, screenModel: ReaderScreenModel) =
        DesktopReadMenuController(navigator, screenModel)

    /**
     * Replace copies the selected text before pushing the replace editor. Read aloud starts only
     * when the selection has a start, and runs on the view model's scope because readAloudFromPos
     * suspends. Content search needs an open book.
     */
    override fun onTextSelected(screenModel: ReaderScreenModel, text: String, anchorX: Float, anchorY: Float) {
        ReaderTextSelection.show(
            text, anchorX, anchorY,
            ReaderTextActions(
                onReplace = {
                    screenModel.copyText(it)
                    AppNavigatorProviders.get().push(AppRoute.ReplaceEdit(), "replace_edit")
                },
                onBookmark = { screenModel.addBookmark(it) },
                onReadAloud = { screenModel.selection.start?.let { p -> screenModel.viewModel.scope.launch { screenModel.readAloudFromPos(p) } } },
                onSearchContent = { q -> screenModel.currentBook?.let { screenModel.openSearch(it, q) } },
            ),
        )
    }

    /**
     * Book, chapter, source and scope are captured at press time, so the menu's actions use them
     * even after the reader moves on; with no book or chapter the press does nothing.
     */
    override fun onImageLongPress(screenModel: ReaderScreenModel, src: String, x: Float, y: Float) {
        val book = screenModel.currentBook ?: return
        val chapter = screenModel.currentChapter ?: return
        val source = screenModel.readBook.bookSource.value
        val scope = screenModel.viewModel.scope
        val actions = ReaderImageActions(
            view = {
                scope.launch {
                    // A null result from loadPhotoBytes ends the action with a toast instead of an
                    // empty dialog.
                    val bytes = loadPhotoBytes(src, book, source, chapter, true) ?: return@launch screenModel.toast("Could not load the image")
                    // The bytes go to the photo dialog as a base64 data URI with no media type.
                    AppNavigatorProviders.get().showOverlay(AppOverlay.Dialog("photo", "data:;base64," + Base64.getEncoder().encodeToString(bytes)))
                }
            },
            refresh = {
                refreshReaderImage(book, chapter, src)
                ReaderImages.remove(book, src)
                screenModel.viewModel.loadChapter(chapter.index)
            },
            save = { scope.launch(ioDispatcher) { savePhotoImage(src, book, source, chapter) } },
            // the save dialog picks the folder
            selectDirectory = null,
        )
        // The menu is anchored at the point of the long press.
        ReaderImageActionMenu.show(buildReaderImageActionMenuRequest(readerMenuAnchor(x, y), actions))
    }

    /** The menus are drawn by whichever reader shows next, so none may outlive this one. */
    override fun onExit(screenModel: ReaderScreenModel) {
        ReaderTextSelection.dismiss()
        ReaderImageActionMenu.dismiss()
    }

    /**
     * Dismissing the selection and dismissing its action menu both close the same popup.
     */
    override fun onTextSelectionDismissed(screenModel: ReaderScreenModel) = ReaderTextSelection.dismiss()

    override fun dismissTextActionMenu(screenModel: ReaderScreenModel) = ReaderTextSelection.dismiss()
    override fun readAloudControls(navigator: AppNavigator, screenModel: ReaderScreenModel) = ReaderReadAloudControls(screenModel)
    /**
     * These three are fully qualified because each override has the same name as the top-level
     * function; unqualified, the call would resolve to the override itself and recurse.
     */
    override suspend fun observeReadAloud(screenModel: ReaderScreenModel) = io.legado.app.ui.book.read.observeReadAloud(screenModel)
    override suspend fun observeAutoPage(screenModel: ReaderScreenModel) = io.legado.app.ui.book.read.observeAutoPage(screenModel)
    override fun autoPageStop(screenModel: ReaderScreenModel) = io.legado.app.ui.book.read.autoPageStop(screenModel)
}

/**
 * Serves as its own menu state. Getters that read tick are re-evaluated by Compose after refresh
 * bumps it. Dialog actions go through post, which hides the menu first.
 */
class DesktopReadMenuController(private val navigator: AppNavigator, private val model: ReaderScreenModel) : ReadMenuController, ReadMenuState {
    override val state: ReadMenuState get() = this
    /** Read by every value below, so a refresh redraws the menu. */
    private var tick by mutableIntStateOf(0)
    private val vm get() = model.viewModel
    /**
     * Read through tick, so a refresh picks up a book that has been replaced, for example after a
     * source change.
     */
    private val book get() = tick.let { model.currentBook }
    private val colors get() = tick.let { createReadMenuColors(ReadBookConfigProviders.get().durConfig, 0xFFFFFFFF.toInt()) }

    /**
     * Bumping tick before showing means the menu opens with current values, not the ones from its
     * last showing.
     */
    override fun showMenu() {
        tick++
        visibleState.targetState = true
    }

    private fun hide() {
        visibleState.targetState = false
    }

    /**
     * Hiding before posting keeps the menu from staying open over the dialog.
     */
    private fun post(event: ReaderDialogEvent) {
        hide()
        model.postDialogEvent(event)
    }

    override val visibleState = MutableTransitionState(false)
    override val animate = true
    /**
     * Reports the target state, so it is true as soon as showing is requested, before the enter
     * animation ends.
     */
    override val isVisible get() = visibleState.targetState
    override val immersive get() = colors.immersive
    override val bgColor get() = colors.bgColor
    override val textColor get() = colors.textColor
    override val hasBgImage get() = tick.let { hasBgImageByPath(ReadBookConfigProviders.get().durConfig.curBgImageSource()) }
    override val title get() = book?.name.orEmpty()
    override val chapterName get() = tick.let { model.currentChapter?.title.orEmpty() }
    override val chapterUrl get() = tick.let { model.currentChapter?.url.orEmpty() }
    override val chapterNameVisible = true
    /**
     * A null book counts as not remote here, so the URL and source button stay hidden.
     */
    override val chapterUrlVisible get() = book?.isLocal == false
    override val sourceActionText get() = book?.originName
    override val sourceActionVisible get() = book?.isLocal == false
    override val titleBarAdditionVisible = true
    override val topMenu: TopMenuState
        get() {
            val b = book
            // Here a null book counts as local: no book yields just UPDATE_TOC, because both epub
            // checks compare null with false. A local epub also gets only UPDATE_TOC; a local text
            // book gets TOC_REGEX, SET_CHARSET and UPDATE_TOC.
            val local = b?.isLocal != false
            val actions = if (local) listOfNotNull(TOC_REGEX.takeIf { b?.isEpub == false }, SET_CHARSET.takeIf { b?.isEpub == false }, UPDATE_TOC)
            else listOf(CHANGE_SOURCE, CHAPTER_CHANGE_SOURCE, REFRESH_DUR, REFRESH_AFTER, REFRESH_ALL, DOWNLOAD)
            // Replace shows as checked unless the book's flag is explicitly false, so null counts
            // as on. Same-title removal shows as checked only when true.
            val checked = setOfNotNull(
                ENABLE_REPLACE.takeIf { b?.config?.useReplaceRule != false },
                SAME_TITLE_REMOVED.takeIf { b?.config?.sameTitleRemoved == true },
            )
            // The shared actions always follow the local or remote set.
            return TopMenuState(actions + listOf(ADD_BOOKMARK, EDIT_CONTENT, SIMULATED_READING, ENABLE_REPLACE, SAME_TITLE_REMOVED, IMAGE_STYLE, LOG), checked)
        }
    /**
     * The last page index: 12 pages give 11, and with no laid-out chapter the fallback size of 1
     * gives 0.
     */
    override val seekMax get() = tick.let { (model.readBook.curTextChapter.value?.pages?.size ?: 1) - 1 }
    override val seekValue get() = vm.durPageIndex
    override val prevEnabled get() = tick.let { vm.durChapterIndex.value > 0 }
    /**
     * With 10 chapters, next stays enabled up to index 8.
     */
    override val nextEnabled get() = tick.let { vm.durChapterIndex.value < model.readBook.chapterSize - 1 }
    override val autoPage get() = model.autoPage
    override val isNightTheme get() = tick.let { AppConfigProviders.get().isNightTheme }

    override fun onTransitionIdle(shown: Boolean) = Unit

    override fun onBgClick() = hide()

    override fun onChapterViewClick() {
        // Only URLs starting with "http" (which includes https) open in the web view; local or
        // empty chapter URLs are ignored.
        val url = chapterUrl.takeIf { it.startsWith("http") } ?: return
        PlatformCapabilityProviders.get().openWebView(url, book?.origin, book?.originName)
    }

    /**
     * With no chapter this copies an empty string.
     */
    override fun onChapterViewLongClick() = model.copyText(chapterUrl)

    override fun onOverflowOpened() = Unit

    private val source get() = model.readBook.bookSource.value

    override fun sourceLoginVisible() = !source?.loginUrl.isNullOrBlank()

    /**
     * The pay entry needs both a pay action on the source and a chapter marked VIP.
     */
    override fun sourcePayVisible() = !source?.ruleContent?.payAction.isNullOrBlank() && model.currentChapter?.isVip == true

    override fun onSourceAction(action: SourceAction) {
        val b = book ?: return
        when (action) {
            SourceAction.LOGIN -> source?.let { s -> vm.scope.launch { showSourceLogin(s.bookSourceUrl, s, b, model.currentChapter) } }
            SourceAction.CHAPTER_PAY -> post(ReaderDialogEvent.ChapterPay)
            SourceAction.EDIT_SOURCE -> navigator.push(AppRoute.BookSourceEdit(b.origin), "book_source_edit")
            // Disabling, the toast and the source search run in order in one coroutine, so the
            // search starts only after the disable has finished.
            SourceAction.DISABLE_SOURCE -> vm.scope.launch {
                DisableSourceLambda(b).invokeSuspend()
                model.toast("Source disabled")
                model.autoChangeSource()
            }
        }
    }

    override fun openBookInfoActivity() {
        book?.let { navigator.push(AppRoute.BookInfo(it.toRouteRef()), "book_info") }
    }

    override fun supportFinishAfterTransition() {
        hide()
        // The menu's own back layer is still enabled until the next composition.
        dispatchBack(screenOnly = true)
    }

    /**
     * The menu hides even when no book is open. dur is read now, so launched work targets the
     * chapter shown at the click.
     */
    override fun onTopMenuAction(action: ReadMenuAction) {
        hide()
        val b = book ?: return
        val dur = vm.durChapterIndex.value
        when (action) {
            CHANGE_SOURCE, BOOK_CHANGE_SOURCE -> post(ReaderDialogEvent.ChangeSource)
            CHAPTER_CHANGE_SOURCE -> post(ReaderDialogEvent.ChangeChapterSource)
            REFRESH, REFRESH_DUR -> vm.scope.launch { vm.refreshChapter(b, dur) }
            REFRESH_AFTER -> vm.scope.launch {
                // drop(dur + 1) skips list positions 0..dur: at dur 4, stored content is deleted
                // from position 5 to the end, then the current chapter is refreshed.
                model.readBook.chapterListValue?.drop(dur + 1)?.forEach { BookStorageProviders.get().delContent(b, it) }
                vm.refreshChapter(b, dur)
            }
            REFRESH_ALL -> vm.scope.launch { vm.refreshAllContent(b) }
            DOWNLOAD -> post(ReaderDialogEvent.Download)
            TOC_REGEX -> navigator.push(AppRoute.TxtTocRule)
            SET_CHARSET -> post(ReaderDialogEvent.SetCharset)
            ADD_BOOKMARK -> model.addBookmark()
            EDIT_CONTENT -> post(ReaderDialogEvent.EditContent)
            SIMULATED_READING -> post(ReaderDialogEvent.SimulatedReading)
            ENABLE_REPLACE -> {
                // Comparing with false maps null and true to false, and false to true, matching
                // the checked rule where null counts as on.
                b.config.useReplaceRule = b.config.useReplaceRule == false
                vm.scope.launch { vm.toggleUseReplaceRuleUpdate(b) }
            }
            SAME_TITLE_REMOVED -> {
                // The flag is flipped in memory, saved with the book's read config, and then the
                // current chapter is reloaded so its title is redrawn under the new setting.
                b.config.sameTitleRemoved = !b.config.sameTitleRemoved
                vm.scope.launch {
                    AppDbProviders.get().bookDao.updateReadConfig(b.bookUrl, b.config)
                    vm.loadChapter(dur)
                }
            }
            IMAGE_STYLE -> post(ReaderDialogEvent.ImageStyle)
            UPDATE_TOC -> vm.scope.launch { vm.updateTocUpdate(b) }
            LOG -> post(ReaderDialogEvent.Log)
            else -> model.toast("${action.label} is not available")
        }
    }

    override fun onSeekDragStart() = Unit

    /**
     * skipToPage clamps the value into the chapter's page range.
     */
    override fun onSeekStop(progress: Int) = vm.skipToPage(progress)

    override fun clickSearch() {
        hide()
        // The search opens with the last content query.
        book?.let { model.openSearch(it, model.searchContentQuery) }
    }

    override fun clickAutoPage() {
        // While auto paging runs, the button opens its dialog instead of stopping. Otherwise it
        // hides the menu and sets the flag that observeAutoPage watches.
        if (model.autoPage) post(ReaderDialogEvent.AutoRead) else hide().also { autoPageStart(model) }
    }

    /** The rules in effect on this chapter, whose dialog leads on to the rule list. */
    override fun clickReplaceRule() = post(ReaderDialogEvent.EffectiveReplaces)

    override fun clickNightTheme() {
        // The BG change is posted after the day/night switch, so the background is redrawn with
        // the new theme's colors.
        PlatformCapabilityProviders.get().applyDayNight()
        ReadBookEvents.postConfig(ReadConfigChange.BG)
    }

    override fun clickPre() {
        vm.moveToPrevChapter(upContent = true)
    }

    override fun clickNext() {
        vm.moveToNextChapter(true)
    }

    override fun clickCatalog() {
        hide()
        book?.let { navigator.push(AppRoute.Toc(it.toRouteRef()), "toc") }
    }

    override fun clickReadAloud() {
        // Playback starts only if it is not already playing, so opening the panel never pauses it;
        // a paused engine resumes through toggleReadAloud.
        val controls = model.readAloud ?: return model.toast("Read aloud is not available")
        if (!controls.isPlaying) controls.playPause()
        post(ReaderDialogEvent.ReadAloud)
    }

    override fun longClickReadAloud() = post(ReaderDialogEvent.ReadAloudConfig)

    override fun clickFont() = post(ReaderDialogEvent.ReadStyle)

    override fun clickSetting() = post(ReaderDialogEvent.MoreConfig)

    /**
     * Goes through the top-menu path, which also hides the menu.
     */
    override fun onRefresh() = onTopMenuAction(REFRESH_DUR)

    override fun reset() = refresh()

    override fun upSeekBar() = refresh()

    /**
     * Every refresh-style callback ends here; a single tick bump invalidates every getter that
     * reads tick.
     */
    override fun refresh() {
        tick++
    }

    override fun upNightTheme() = refresh()
}
