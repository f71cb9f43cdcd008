/*
 * Describes the in-book search bar's visibility, colours and info text together with its user
 * actions. The UI can render and drive the search through this interface without depending on any
 * implementation.
 */
package io.legado.app.ui.book.read

import androidx.compose.animation.core.MutableTransitionState

/** 搜索栏 UI 状态与动作的统一接口。 */
interface SearchMenuState {
    val rootVisible: Boolean
    val bottomVisibleState: MutableTransitionState<Boolean>
    val fabsVisible: Boolean
    val bgVisible: Boolean
    val searchInfo: String
    val immersive: Boolean
    val bgColor: Int
    val textColor: Int

    fun onTransitionIdle(shown: Boolean)
    fun onBgClick()
    fun navigate(delta: Int)
    // 用户主动退出搜索.
    fun clickExit()
    fun clickResults()
    fun clickMainMenu()
}
