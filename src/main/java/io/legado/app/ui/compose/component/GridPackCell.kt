package io.legado.app.ui.compose.component

/** Where packGridCells placed one cell: its first row and column, and its spans. */
internal data class GridPackCell(val row: Int, val col: Int, val rowSpan: Int, val colSpan: Int)
