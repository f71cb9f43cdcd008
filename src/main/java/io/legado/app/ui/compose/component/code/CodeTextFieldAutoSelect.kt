/*
 * Clears the auto-complete selection by setting -1, which matches no row.
 */
package io.legado.app.ui.compose.component.code

import androidx.compose.runtime.MutableIntState

internal suspend fun resetAutoSelectedIndex(autoSelectedIndex: MutableIntState) {
    autoSelectedIndex.intValue = -1
}
