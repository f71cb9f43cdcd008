/*
 * The about page: header (a tap checks for an update), update check, crash logs and the app log.
 */
package io.legado.app.ui.about

import androidx.compose.runtime.Composable
import io.legado.app.constant.AppLog
import io.legado.app.help.IntentData
import io.legado.app.help.toast.Toasters
import io.legado.app.help.update.AppUpdate
import io.legado.app.ui.config.ConfigColumn
import io.legado.app.ui.config.ConfigItem
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.CrashLogProvider
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class CrashLogItem(val name: String)

/** [crashLogs] is null while the crash log dialog is closed. */
data class AboutUiState(val crashLogs: List<CrashLogItem>? = null, val showAppLog: Boolean = false, val checking: Boolean = false)

/**
 * Background work runs in the model's own scope on Dispatchers.Default. Its SupervisorJob keeps
 * one failed job from cancelling the others, and onCleared cancels all of it.
 */
class AboutScreenModel(private val showOverlay: (AppOverlay.Dialog) -> Unit) : ScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(AboutUiState())
    val state: StateFlow<AboutUiState> = _state

    /**
     * Opening re-reads the crash logs every time. Closing sets the list to null, which hides the
     * dialog.
     */
    fun showCrashLogs(show: Boolean = true) =
        _state.update { it.copy(crashLogs = if (show) CrashLogProvider.loadCrashLogs().map { e -> CrashLogItem(e.name) } else null) }

    /**
     * After clearing, the list is read again and the dialog stays open instead of closing.
     */
    fun clearCrashLogs() {
        CrashLogProvider.clearCrashLogs()
        showCrashLogs()
    }

    fun readCrashLog(item: CrashLogItem): String? = CrashLogProvider.readCrashLog(item.name)

    /**
     * Does nothing when the log cannot be read.
     */
    fun shareCrashLog(item: CrashLogItem) = readCrashLog(item)?.let { PlatformCapabilityProviders.get().shareText(it) }

    fun showAppLog(show: Boolean) = _state.update { it.copy(showAppLog = show) }

    /** Shows the update overlay for a newer release, else says this version is the latest. */
    fun checkUpdate() {
        // Returns at once while the checking flag is set. Both the header and the list item call
        // this method.
        if (_state.value.checking) return
        _state.update { it.copy(checking = true) }
        scope.launch {
            runCatching { AppUpdate.check() }
                .onSuccess { info ->
                    if (info == null) Toasters.get().toast("This is the latest version (${AppUpdate.VERSION})")
                    else showOverlay(AppOverlay.Dialog("update", IntentData.put(info)))
                }.onFailure { AppLog.put("Update check failed: ${it.message}", it, toast = true) }
            // Reset after either outcome, since runCatching catches the failure, so the item
            // leaves its "Checking…" label even when the check fails.
            _state.update { it.copy(checking = false) }
        }
    }

    override fun onCleared() = scope.cancel()
}

@Composable
fun AboutScreen(state: AboutUiState, model: AboutScreenModel) = ConfigColumn {
    AboutHeaderCard(model::checkUpdate)
    ConfigItem("Check for updates", if (state.checking) "Checking…" else "Version ${AppUpdate.VERSION}", model::checkUpdate)
    ConfigItem("Crash logs", "Reports of crashes", { model.showCrashLogs() })
    ConfigItem("App log", "Recent messages and errors", { model.showAppLog(true) })
    // The read callback calls show only when the log text could be read.
    state.crashLogs?.let { logs ->
        CrashLogsDialog(logs, { model.showCrashLogs(false) }, model::clearCrashLogs,
            { item, show -> model.readCrashLog(item)?.let(show) }, { model.shareCrashLog(it) })
    }
    if (state.showAppLog) AppLogDialog { model.showAppLog(false) }
}
