/*
 * Turns an available width into a column count that grows with the width, and hands that count to
 * LazyVerticalGrid through a remembered ResponsiveGridCells.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import io.legado.app.ui.compose.theme.AppTheme
import kotlin.math.roundToInt

private const val MIN_COLUMN_CONTENT_SCALE = 0.8f

/**
 * 按给定可用宽度计算实际列数。
 *
 * 列数随可用宽度相对 [referenceWidth] 等比缩放；若此时单列宽度小于基准单列宽度
 * （[referenceWidth] / [baseColumns]）的 80%，则逐列减少。结果至少为 1 列，且不少于
 * [baseColumns]。
 */
internal fun effectiveColumns(
    baseColumns: Int,
    availableWidth: Dp,
    referenceWidth: Dp,
): Int {
    // A zero or negative base is treated as one column.
    val base = baseColumns.coerceAtLeast(1)
    // Rounding can overshoot. For example, base 1, reference 400dp and available 600dp gives
    // round(1.5) = 2 columns of 300dp. The loop then finds 300 < 320 (80% of 400) and drops back
    // to 1.
    val scaled = (base * (availableWidth / referenceWidth)).roundToInt()
    val minColumns = scaled.coerceAtLeast(base)
    val minColumnWidth = referenceWidth / base * MIN_COLUMN_CONTENT_SCALE
    var columns = minColumns
    while (columns > base && availableWidth / columns < minColumnWidth) {
        columns--
    }
    return columns
}

/**
 * 创建随可用宽度缩放列数的网格列策略，供 LazyVerticalGrid 使用。
 * 列数由 [effectiveColumns] 计算，在 [referenceWidth] 宽度下保持 [baseColumns] 列。
 */
@Composable
fun rememberResponsiveColumns(
    baseColumns: Int,
    referenceWidth: Dp = AppTheme.DesignTokens.responsiveColumnsReferenceWidth,
): GridCells {
    // Keyed on both arguments, so a new strategy object is built only when one of them changes.
    return remember(baseColumns, referenceWidth) {
        ResponsiveGridCells(baseColumns, referenceWidth)
    }
}
