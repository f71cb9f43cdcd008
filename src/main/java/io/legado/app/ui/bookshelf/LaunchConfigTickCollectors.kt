/*
 * Starts both bus collectors in separate child coroutines of the receiver scope, so the two
 * channels feed one shared configTick at the same time.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchConfigTickCollectors(configTick: MutableIntState) {
    launch {
        collectNotifyMain(configTick)
    }
    launch {
        collectBookshelfRefresh(configTick)
    }
}
