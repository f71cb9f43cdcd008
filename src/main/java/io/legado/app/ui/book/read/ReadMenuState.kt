/*
 * Describes the reading screen's menu as read-only values plus callbacks, so a UI can draw the
 * bars from these values and send every tap, long press and seek back through the methods. The
 * menu's visibility lives in a Compose MutableTransitionState that an enter or exit animation can
 * follow, and onTransitionIdle reports whether the menu settled shown or hidden.
 */
package io.legado.app.ui.book.read

import androidx.compose.animation.core.MutableTransitionState

interface ReadMenuState {
    val visibleState: MutableTransitionState<Boolean>
    val animate: Boolean
    val isVisible: Boolean
    val immersive: Boolean
    val bgColor: Int
    val textColor: Int
    val hasBgImage: Boolean
    val title: String
    val chapterName: String
    val chapterUrl: String
    val chapterNameVisible: Boolean
    val chapterUrlVisible: Boolean
    val sourceActionText: String?
    val sourceActionVisible: Boolean
    val titleBarAdditionVisible: Boolean
    val topMenu: TopMenuState
    val seekMax: Int
    val seekValue: Int
    val prevEnabled: Boolean
    val nextEnabled: Boolean
    val autoPage: Boolean
    val isNightTheme: Boolean

    fun onTransitionIdle(shown: Boolean)

    fun onBgClick()

    fun onChapterViewClick()

    fun onChapterViewLongClick()

    fun onOverflowOpened()

    fun sourceLoginVisible(): Boolean

    fun sourcePayVisible(): Boolean

    fun onSourceAction(action: SourceAction)

    fun openBookInfoActivity()

    fun supportFinishAfterTransition()

    fun onTopMenuAction(action: ReadMenuAction)

    fun onSeekDragStart()

    fun onSeekStop(progress: Int)

    fun clickSearch()

    fun clickAutoPage()

    fun clickReplaceRule()

    fun clickNightTheme()

    fun clickPre()

    fun clickNext()

    fun clickCatalog()

    fun clickReadAloud()

    fun longClickReadAloud()

    fun clickFont()

    fun clickSetting()

    fun onRefresh()

    /**
     * These four update hooks have empty default bodies, so an implementation with nothing to
     * refresh may leave them out.
     */
    fun reset() {}

    fun upSeekBar() {}

    fun refresh() {}

    fun upNightTheme() {}
}
