/*
 * Turns each requested main tab into a page selection by finding its tag's index among the visible
 * tags. Hidden tabs are ignored.
 */
package io.legado.app.ui.route

import io.legado.app.ui.root.MainTab

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

internal class MainTabSelectionCollector(
    private val visibleTags: List<String>,
    private val pageSelections: MutableSharedFlow<Pair<Int, Boolean>>,
) : FlowCollector<MainTab> {
    override suspend fun emit(tab: MainTab) {
        val tag = when (tab) {
            MainTab.HOME -> "home"
            MainTab.BOOKSHELF -> "bookshelf"
            MainTab.DISCOVERY -> "discovery"
            MainTab.MY -> "my"
        }
        val index = visibleTags.indexOf(tag)
        // tryEmit never suspends, so a full buffer drops the selection.
        if (index >= 0) pageSelections.tryEmit(index to true)
    }
}
