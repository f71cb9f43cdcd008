/*
 * Collects theme recreate events forever, adding one to the shared tick on each event.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.MutableIntState
import io.legado.app.ui.compose.platform.EventBusProvider

internal suspend fun themeRecreateEffect(
    themeEventBus: EventBusProvider,
    themeTick: MutableIntState
) {
    themeEventBus.recreateEvent.collect { themeTick.intValue += 1 }
}
