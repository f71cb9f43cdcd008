/*
 * Keeps an optional find-and-replace action in Compose state, so anything reading it recomposes
 * when it is set or cleared.
 */
package io.legado.app.ui.compose.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AppTextMenuState {
    internal var findReplaceAction: (() -> Unit)? by mutableStateOf(null)
}
