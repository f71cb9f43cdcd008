/*
 * Watches ReadBookEvents.configChange, reapplying the current policy for any batch touching
 * SYSTEM_UI.
 */
package io.legado.app.ui.root

import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.collect

internal suspend fun watchReadConfigChanges(
    applyCurrentPolicy: () -> Result<Unit>,
) {
    ReadBookEvents.configChange.collect(ReadConfigChangeCollector(applyCurrentPolicy))
}
