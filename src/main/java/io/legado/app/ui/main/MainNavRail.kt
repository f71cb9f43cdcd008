/*
 * Draws a vertical navigation rail as a full-height row on the bar color. The row holds a
 * fixed-width column with one item per tag, and on e-ink displays it adds a thin divider. Tapping
 * an unselected item passes its index to onSelect. Tapping the selected item passes its tag to
 * onReselect instead. Whether each item shows its label is decided per item from labelMode, its
 * selection state and the tag count.
 */
package io.legado.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.legado.app.ui.compose.theme.LocalEInk

/**
 * Width of the item column only; on e-ink the 1dp divider makes the rail one dp wider.
 */
private val MainNavRailWidth = 72.dp

@Composable
fun MainNavRail(
    tags: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onReselect: (String) -> Unit,
    iconSize: Int,
    labelMode: Int
) {
    val colors = rememberMainNavColors()
    val eInk = LocalEInk.current
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .background(colors.bar)
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .navigationBarsPadding()
                .width(MainNavRailWidth)
        ) {
            tags.forEachIndexed { index, tag ->
                val selected = index == selectedIndex
                val showNavLabel = showNavLabel(labelMode, selected, tags.size)
                // Keyed on every captured value, so the click lambda is rebuilt when selection,
                // callbacks, tag or index change and is otherwise reused across recompositions.
                val onClick = remember(selected, onReselect, tag, onSelect, index) {
                    {
                        if (selected) {
                            onReselect(tag)
                        } else {
                            onSelect(index)
                        }
                    }
                }
                MainNavItem(
                    tag = tag,
                    selected = selected,
                    showLabel = showNavLabel,
                    iconSize = iconSize,
                    colors = colors,
                    onClick = onClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                )
            }
        }
        // The divider sits after the column in the row, at the rail's right edge, and spans the
        // full height.
        if (eInk) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(1.dp)
                    .background(Color(0xFFCCCCCC))
            )
        }
    }
}
