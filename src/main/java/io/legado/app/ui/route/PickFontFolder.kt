/*
 * Lets the user pick a directory, stores it under the fontFolder preference, then rescans fonts
 * into the given list state.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.MutableState
import io.legado.app.help.config.PreferenceProvider
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.book.read.config.FontItem
import io.legado.app.ui.root.PlatformServiceProviders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal suspend fun pickFontFolder(
    prefs: PreferenceProvider,
    scope: CoroutineScope,
    fontItems: MutableState<List<FontItem>>,
) {
    // The picker runs on the IO dispatcher; a null result, such as a cancelled pick, returns
    // before any preference write or rescan.
    val result = withContext(ioDispatcher) {
        PlatformServiceProviders.get().files.pickDirectory()
    } ?: return
    prefs.putString("fontFolder", result)
    rescanFontItems(scope, fontItems)
}
