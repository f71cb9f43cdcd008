/*
 * Bundles the visible item count with row and panel sizes.
 */
package io.legado.app.ui.compose.theme

import androidx.compose.ui.unit.IntSize

internal data class MenuMetrics(
    val visibleCount: Int,
    val rowSize: IntSize,
    private val panelSize: IntSize,
) {
    /**
     * Per-axis maximum: a 300x48 row and a 200x120 panel give 300x120.
     */
    val maxSize: IntSize = IntSize(
        width = maxOf(rowSize.width, panelSize.width),
        height = maxOf(rowSize.height, panelSize.height),
    )
}
