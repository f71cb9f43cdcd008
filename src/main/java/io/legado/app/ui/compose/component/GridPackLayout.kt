/*
 * Converts flex child styles into grid spans, packs the cells densely into a fixed column count,
 * and lays them out in Compose. packGridCells tracks a per-column high-water row;
 * estimateGridHeight and the GridPackLayout measure policy both call it, so their placements
 * agree. The measure policy derives row bottoms from each child's intrinsic height, then measures
 * every child exactly and places it.
 */
package io.legado.app.ui.compose.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.legado.app.data.entities.rule.FlexChildStyle

/**
 * 把 [FlexChildStyle.cols] 或 [FlexChildStyle.layout_flexBasisPercent] 换算成
 * [GridPackSpec]：列数限制在 1..4，每格跨 `12 / 列数` 格。
 *
 * `cols` 显式给定时优先；否则按 `flex-basis` 比例推算列数。
 */
fun FlexChildStyle.toGridPackSpec(): GridPackSpec {
    // An explicit cols value wins and is clamped to 1..4; the flex-basis branch runs only when
    // cols is null.
    val explicitCols = cols?.coerceIn(1, 4)
    val cols = explicitCols ?: run {
        if (layout_flexBasisPercent <= 0f) {
            3 // 未声明比例 → 按三列
        } else {
            (1.001f / layout_flexBasisPercent).toInt().coerceIn(1, 4)
        }
    }
    // Example: 4 columns give colSpan 3 of the 12-unit grid; a rows value below 1 becomes 1.
    return GridPackSpec(colSpan = 12 / cols, rowSpan = rows.coerceAtLeast(1))
}

/**
 * 按顺序密集填充：每格从当前位置起找首个容得下的位置——区段内某列仍被
 * 上方跨行格占用则右移；本行放不下则换到下一行的第 0 列。
 */
internal fun packGridCells(specs: List<GridPackSpec>, columnCount: Int): List<GridPackCell> {
    // highWater[c] is the first row at which column c is free; all columns start free at row 0.
    val highWater = IntArray(columnCount)
    var curRow = 0
    var curCol = 0
    return specs.map { spec ->
        val span = spec.colSpan.coerceIn(1, columnCount)
        val rowSpan = spec.rowSpan.coerceAtLeast(1)
        while (true) {
            if (fits(highWater, curRow, curCol, curCol + span)) break
            // The loop ends because moving to later rows eventually passes every high-water mark,
            // and span is already clamped to columnCount.
            if (curCol + span <= columnCount) {
                curCol++ // 该行此位被占 → 右移
            } else {
                curRow++
                curCol = 0
            }
        }
        val cell = GridPackCell(curRow, curCol, rowSpan, span)
        // Example: a cell at row 0, column 0 with rowSpan 2 and span 6 marks columns 0 to 5 busy
        // until row 2.
        highWater.fill(curRow + rowSpan, curCol, curCol + span)
        curCol += span
        cell
    }
}

private fun fits(highWater: IntArray, row: Int, start: Int, end: Int): Boolean {
    if (end > highWater.size) return false
    for (c in start until end) if (highWater[c] > row) return false
    return true
}

/**
 * 按 [packGridCells] 的落位估算网格总高：总行数 × [rowUnitMinHeight]。
 * [specs] 为空时为 `0.dp`。
 */
internal fun estimateGridHeight(
    specs: List<GridPackSpec>,
    rowUnitMinHeight: Dp,
    columnCount: Int = VIP_GRID_COLUMNS,
): Dp {
    if (specs.isEmpty()) return 0.dp
    val rows = packGridCells(specs, columnCount).maxOfOrNull { it.row + it.rowSpan } ?: 0
    return rowUnitMinHeight * rows
}

/**
 * 网格容器：子节点按 [packGridCells] 落位，行高取决于内容（逐子
 * `maxIntrinsicHeight` 求自然高度，且不低于 [rowUnitMinHeight] × 跨行数），
 * 列宽按 [columnCount] 等分。
 *
 * [specs] 与子节点按顺序一一对应。
 */
@Composable
internal fun GridPackLayout(
    specs: List<GridPackSpec>,
    modifier: Modifier = Modifier,
    columnCount: Int = VIP_GRID_COLUMNS,
    rowUnitMinHeight: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    val policy = remember(specs, columnCount, rowUnitMinHeight) {
        MeasurePolicy { measurables, constraints ->
            // 只取子节点与 spec 数量中的较小者，保持一一对应。
            val count = minOf(measurables.size, specs.size)
            val cells = packGridCells(specs.subList(0, count), columnCount)
            val width = if (constraints.hasBoundedWidth) {
                constraints.maxWidth
            } else {
                constraints.minWidth
            }
            // Integer division spreads leftover pixels so the edges reach width exactly: with
            // width 100 and 12 columns, colX(1) is 8 and colX(12) is 100.
            fun colX(c: Int) = width * c / columnCount

            val unitMin = rowUnitMinHeight.roundToPx()
            val natural = IntArray(count) { i ->
                val cellPx = colX(cells[i].col + cells[i].colSpan) - colX(cells[i].col)
                val own = measurables[i].maxIntrinsicHeight(cellPx)
                maxOf(own, unitMin * cells[i].rowSpan) // 不低于最小行高 × 跨行数
            }
            // 各行底边 = 上一行底边与在本行结束的格子所需底边中的最大者。
            val rowCount = cells.maxOfOrNull { it.row + it.rowSpan } ?: 0
            val rowY = IntArray(rowCount + 1)
            for (r in 0 until rowCount) {
                var need = 0
                for (i in 0 until count) {
                    if (cells[i].row + cells[i].rowSpan == r + 1) {
                        val total = rowY[cells[i].row] + natural[i]
                        if (total > need) need = total
                    }
                }
                // Using the previous bottom as a floor keeps row edges non-decreasing, so a row
                // where no cell ends gets zero height.
                rowY[r + 1] = maxOf(rowY[r], need)
            }
            val placeables = (0 until count).map { i ->
                val w = colX(cells[i].col + cells[i].colSpan) - colX(cells[i].col)
                val h = rowY[cells[i].row + cells[i].rowSpan] - rowY[cells[i].row]
                // Each child is forced to exactly its cell width and the height between its
                // starting and ending row edges.
                measurables[i].measure(Constraints(w, w, h, h))
            }
            layout(width, rowY[rowCount].coerceIn(constraints.minHeight, constraints.maxHeight)) {
                placeables.forEachIndexed { i, p ->
                    p.placeRelative(colX(cells[i].col), rowY[cells[i].row])
                }
            }
        }
    }
    Layout(content, modifier, policy)
}
