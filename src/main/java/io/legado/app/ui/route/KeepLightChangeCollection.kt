/*
 * Forwards each keep-light change event to the platform provider, passing the screen model so it
 * can act on it.
 */
package io.legado.app.ui.route

import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReaderPlatformProvider
import io.legado.app.ui.book.read.ReaderScreenModel

internal suspend fun collectKeepLightChange(
    provider: ReaderPlatformProvider,
    screenModel: ReaderScreenModel,
) {
    ReadBookEvents.keepLightChange.collect {
        provider.onKeepLightChange(screenModel)
    }
}
