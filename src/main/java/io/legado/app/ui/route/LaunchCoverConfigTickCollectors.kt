/*
 * Starts two sibling jobs in the receiver scope that advance one shared counter, then returns at
 * once; cancelling the scope stops both.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches one child job per FlowBus collector that ticks [coverConfigTick].
 */
internal fun CoroutineScope.launchCoverConfigTickCollectors(coverConfigTick: MutableIntState) {
    // Each collect suspends, so each needs its own coroutine.
    launch { collectNotifyMain(coverConfigTick) }
    launch { collectBookshelfRefresh(coverConfigTick) }
}
