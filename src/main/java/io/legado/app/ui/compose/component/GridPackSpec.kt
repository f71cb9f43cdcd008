package io.legado.app.ui.compose.component

/**
 * 网格的总列数。
 */
internal const val VIP_GRID_COLUMNS = 12

/** 网格单元的列跨度与行跨度。 */
data class GridPackSpec(
    val colSpan: Int,
    val rowSpan: Int,
)
