/*
 * Holds the state shared by a pull-to-refresh host and its callers: the underlying
 * PullRefreshState, whether refreshing is driven from outside, and a flag raised when refresh()
 * starts a manual refresh.
 */
package io.legado.app.ui.compose.component

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@OptIn(ExperimentalMaterialApi::class)
class PullToRefreshState {
    /**
     * Must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var pullRefreshState: PullRefreshState
    internal var externalRefreshing by mutableStateOf(false)
    internal var manualRefreshRequested by mutableStateOf(false)
    internal var enabled: Boolean = true
    internal var onRefreshCallback: (() -> Unit)? = null

    internal fun refresh() {
        // Does nothing while disabled or while an external refresh is running.
        if (!enabled || externalRefreshing) return
        manualRefreshRequested = true
        onRefreshCallback?.invoke()
    }
}
