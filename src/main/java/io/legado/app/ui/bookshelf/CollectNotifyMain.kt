/*
 * Collects the "notifyMain" bus channel and counts each event into configTick.
 */
package io.legado.app.ui.bookshelf

import androidx.compose.runtime.MutableIntState
import io.legado.app.utils.FlowBus

internal suspend fun collectNotifyMain(configTick: MutableIntState) {
    FlowBus.with("notifyMain").collect(
        NotifyMainConfigCollector<Any?>(configTick)
    )
}
