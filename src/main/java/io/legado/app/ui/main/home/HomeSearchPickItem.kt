/*
 * Draws one row of a lazy pick list. The item at index is shown as a single-line label, and
 * tapping the row passes that item to onPick.
 */
package io.legado.app.ui.main.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import io.legado.app.ui.compose.theme.AppColors
import io.legado.app.ui.compose.theme.AppTheme

internal class HomeSearchPickItem(
    private val items: List<Any>,
    private val label: (Any) -> String,
    private val colors: AppColors,
    private val onPick: (Any) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val item = items[index]
        Text(
            text = label(item),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(item) }
                .padding(
                    horizontal = AppTheme.DesignTokens.spacingXl,
                    vertical = AppTheme.DesignTokens.spacingMd,
                ),
            color = colors.primaryText,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
