/*
 * Suspends while the notifyMain FlowBus stream is collected, passing each emission to
 * NotifyMainCollector so the tick advances.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableIntState
import io.legado.app.utils.FlowBus

/**
 * Ticks [coverConfigTick] on every `notifyMain` FlowBus emission.
 */
internal suspend fun collectNotifyMain(coverConfigTick: MutableIntState) {
    FlowBus.with<Any>("notifyMain").collect(NotifyMainCollector(coverConfigTick))
}
