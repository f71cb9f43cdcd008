/*
 * Carries recreate events on the FlowBus channel keyed RECREATE, mapping every payload to Unit for
 * listeners.
 */
package io.legado.app.ui.compose.platform

import io.legado.app.utils.FlowBus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SharedEventBusProvider : EventBusProvider {
    override val recreateEvent: Flow<Unit> = FlowBus.with<Any>("RECREATE").map { Unit }
    override fun emitRecreate() {
        FlowBus.with<Any>("RECREATE").tryEmit("")
    }
}
