/*
 * Draws one auto-complete suggestion as a single-line clickable row. The row is highlighted when
 * its index equals the selected index, and a click passes that index back to the caller.
 */
package io.legado.app.ui.compose.component.code

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.theme.AppColors
import io.legado.app.ui.compose.theme.AppTheme

/**
 * The selected index is compared by equality, so -1 (set by resetAutoSelectedIndex) highlights no
 * row.
 */
internal class AutoCompletePopupItem(
    private val items: List<String>,
    private val colors: AppColors,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside items.
        val item = items[index]
        Text(
            text = item,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (index == selectedIndex) colors.accent.copy(alpha = 0.15f) else Color.Transparent
                )
                .clickable(onClick = remember(onSelect, index) { { onSelect(index) } })
                .padding(horizontal = AppTheme.DesignTokens.spacingMd, vertical = AppTheme.DesignTokens.spacingDefault),
            color = colors.primaryText,
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}
