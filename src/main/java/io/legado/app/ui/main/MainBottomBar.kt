/*
 * Draws the main screen's bottom navigation bar as a full-width column, with an optional e-ink
 * divider on top of a row holding one item per tag. The caller owns the selection. Each item only
 * reports taps: onSelect with its index when it is not selected, or onReselect with its tag when
 * it already is. One remembered palette colors the bar and every item.
 */
package io.legado.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.legado.app.ui.compose.theme.LocalEInk

@Composable
fun MainBottomBar(
    tags: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onReselect: (String) -> Unit,
    iconSize: Int,
    barHeight: Int,
    labelMode: Int
) {
    // Read once here so the divider check and every item share the same e-ink value for this
    // composition.
    val eInk = LocalEInk.current
    val colors = rememberMainNavColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bar),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Thin top divider so the bar stays visible on e-ink screens
        if (eInk) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFFCCCCCC))
            )
        }
        // Because navigationBarsPadding comes before height, the insets are added around the row
        // and barHeight dp is left for the items.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(barHeight.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tags.forEachIndexed { index, tag ->
                val selected = index == selectedIndex
                val showLabel = showNavLabel(labelMode, selected, tags.size)
                // Keyed on everything the lambda captures, so it is rebuilt when the selection or
                // the callbacks change and otherwise stays the same across recompositions.
                val itemClick = remember(selected, tag, index, onSelect, onReselect) {
                    {
                        // A tap on the current item, for example index 2 when selectedIndex is 2,
                        // reports its tag instead of selecting it again.
                        if (selected) {
                            onReselect(tag)
                        } else {
                            onSelect(index)
                        }
                    }
                }
                // With weight(1f) on every item, the row width is split equally, so with 4 tags
                // each item takes a quarter.
                MainNavItem(
                    tag = tag,
                    selected = selected,
                    showLabel = showLabel,
                    iconSize = iconSize,
                    colors = colors,
                    onClick = itemClick,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                )
            }
        }
    }
}
