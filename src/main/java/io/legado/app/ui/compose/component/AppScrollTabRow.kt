/*
 * A horizontally scrolling tab row that builds each tab from its index.
 */
package io.legado.app.ui.compose.component

import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * tab is called for each index from 0 until tabCount, and the caller decides which index is
 * selected.
 */
@Composable
fun AppScrollTabRow(
    tabCount: Int,
    selectedTabIndex: Int,
    indicatorColor: Color,
    modifier: Modifier = Modifier,
    tab: @Composable (index: Int) -> Unit,
) {
    ScrollableTabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier,
        backgroundColor = Color.Transparent,
        indicator = { positions ->
            positions.getOrNull(selectedTabIndex)?.let {
                // Because of getOrNull, an index outside the measured positions, such as -1, draws
                // no indicator instead of throwing.
                TabRowDefaults.Indicator(Modifier.tabIndicatorOffset(it), color = indicatorColor)
            }
        },
    ) { repeat(tabCount) { tab(it) } }
}
