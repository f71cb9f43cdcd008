/*
 * Keeps the reader menu's night theme in step with recreate events from the event bus.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.read.ReaderScreenModel
import io.legado.app.ui.compose.platform.EventBusProvider

internal suspend fun collectRecreateEvent(eventBus: EventBusProvider, screenModel: ReaderScreenModel) {
    eventBus.recreateEvent.collect {
        screenModel.menuState.upNightTheme()
    }
}
