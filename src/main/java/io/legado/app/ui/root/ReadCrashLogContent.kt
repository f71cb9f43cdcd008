/*
 * Hands the named crash log's text to cb; null reads never invoke cb.
 */
package io.legado.app.ui.root

import io.legado.app.ui.about.CrashLogItem

private suspend fun CrashLogProvider.readCrashLogContent(
    item: CrashLogItem,
    cb: (String) -> Unit,
) {
    readCrashLog(item.name)?.let(cb)
}
