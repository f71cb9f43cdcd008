/*
 * Splits the grid's pixel width into cells. The column count comes from effectiveColumns, and the
 * gaps between cells are taken out before the width is divided.
 */
package io.legado.app.ui.compose.component

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.ranges.coerceAtLeast

/** 按可用宽度缩放列数的列策略，列数由 [effectiveColumns] 决定，余下像素依次分给前几列。 */
internal class ResponsiveGridCells(
    private val baseColumns: Int,
    private val referenceWidth: Dp,
) : GridCells {

    /**
     * availableSize is converted to Dp with the receiver's Density, so the column count is worked
     * out in density-independent units.
     */
    override fun Density.calculateCrossAxisCellSizes(availableSize: Int, spacing: Int): List<Int> {
        val columns = effectiveColumns(
            baseColumns = baseColumns,
            availableWidth = availableSize.toDp(),
            referenceWidth = referenceWidth,
        ).coerceAtLeast(1)

        // For example, 1003px with 10px spacing and 3 columns leaves 983px. Dividing gives 327
        // with remainder 2, so the cells are 328, 328 and 327.
        val sizeWithoutSpacing = availableSize - spacing * (columns - 1)
        val maxCellSize = sizeWithoutSpacing / columns
        val mainCellSizePlusOne = sizeWithoutSpacing % columns

        return (0 until columns).map { index ->
            maxCellSize + if (index < mainCellSizePlusOne) 1 else 0
        }
    }

    override fun hashCode(): Int = 31 * baseColumns + referenceWidth.hashCode()

    /**
     * Equality uses the same two values as rememberResponsiveColumns' keys, so equally configured
     * instances compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ResponsiveGridCells &&
            other.baseColumns == baseColumns &&
            other.referenceWidth == referenceWidth
}
