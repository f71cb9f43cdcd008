/*
 * Contract for a recreate signal: emitRecreate fires it and recreateEvent delivers Unit.
 */
package io.legado.app.ui.compose.platform

import kotlinx.coroutines.flow.Flow

interface EventBusProvider {
    val recreateEvent: Flow<Unit>
    fun emitRecreate()
}
