/*
 * Stores the list from loadCrashLogs in the given Compose state.
 */
package io.legado.app.ui.root

import androidx.compose.runtime.MutableState

private suspend fun CrashLogProvider.loadCrashLogsInto(
    logs: MutableState<List<CrashLogProvider.CrashLogEntry>>,
) {
    logs.value = loadCrashLogs()
}
