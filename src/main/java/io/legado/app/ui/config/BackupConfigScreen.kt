/*
 * The backup settings page: WebDAV server fields (edited here), the backup folder, backup and
 * restore actions. The model forwards actions to the route's callbacks and keeps the summaries.
 */
package io.legado.app.ui.config

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import io.legado.app.help.config.AppConfigAccessor
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.web_dav_account_s
import legado.ui.generated.resources.web_dav_pw_s
import legado.ui.generated.resources.web_dav_url_s
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the backup settings and routes their actions. BackupConfigScreen lists the WebDAV fields,
 * the backup folder and the backup and restore entries; a tapped WebDAV field opens a dialog whose
 * OK writes the trimmed text straight to the app config and then hands an Update event to onEvent.
 * BackupConfigScreenModel.dispatch turns Update events into new summary state and forwards backup
 * and restore events to the callbacks it was built with, while choosing the folder runs a
 * directory picker on the I/O dispatcher and stores the result. The screen receives its summaries
 * only as parameters.
 */
sealed interface BackupConfigUiEvent {
    data object SelectBackupPath : BackupConfigUiEvent
    data object Backup : BackupConfigUiEvent
    data object BackupLocal : BackupConfigUiEvent
    data object Restore : BackupConfigUiEvent
    data object RestoreFromLocal : BackupConfigUiEvent
    data object RestoreIgnore : BackupConfigUiEvent
    /**
     * The Update events carry text already formatted for display.
     */
    data class UpdateBackupPathSummary(val summary: String) : BackupConfigUiEvent
    data class UpdateWebDavUrlSummary(val summary: String) : BackupConfigUiEvent
    data class UpdateWebDavAccountSummary(val summary: String) : BackupConfigUiEvent
    data class UpdateWebDavPasswordSummary(val summary: String) : BackupConfigUiEvent
    data class UpdateWebDavDirSummary(val summary: String) : BackupConfigUiEvent
    data class UpdateWebDavDeviceNameSummary(val summary: String) : BackupConfigUiEvent
}

/**
 * Display text for each setting; every field is empty until its Update event arrives.
 */
data class BackupConfigUiState(
    val webDavUrlSummary: String = "",
    val webDavAccountSummary: String = "",
    val webDavPasswordSummary: String = "",
    val webDavDirSummary: String = "",
    val webDavDeviceNameSummary: String = "",
    val backupPathSummary: String = "",
)

/**
 * The callbacks do the backup and restore work; the model only chooses which one to call.
 */
class BackupConfigScreenModel(
    private val backup: (uploadToWebDav: Boolean) -> Unit,
    private val restore: () -> Unit,
    private val restoreFromLocal: () -> Unit,
    private val refreshBackupPathSummary: () -> Unit,
    private val showRestoreIgnore: () -> Unit,
) : ScreenModel {
    /**
     * Main dispatcher, so the preference write and refresh run on main after the picker;
     * SupervisorJob keeps a failed launch from cancelling the scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow(BackupConfigUiState())
    val state: StateFlow<BackupConfigUiState> = _state

    fun dispatch(event: BackupConfigUiEvent) {
        when (event) {
            BackupConfigUiEvent.SelectBackupPath -> scope.launch {
                // A cancelled pick gives null and ends the launch without touching the stored
                // path.
                val dir = withContext(ioDispatcher) { PlatformServiceProviders.get().files.pickDirectory() } ?: return@launch
                // The path is stored first, then refreshBackupPathSummary runs.
                PreferenceProviders.get().putString("backupUri", dir)
                refreshBackupPathSummary()
            }
            // Backup passes true to upload to WebDAV as well; BackupLocal passes false.
            BackupConfigUiEvent.Backup -> backup(true)
            BackupConfigUiEvent.BackupLocal -> backup(false)
            BackupConfigUiEvent.Restore -> restore()
            BackupConfigUiEvent.RestoreFromLocal -> restoreFromLocal()
            BackupConfigUiEvent.RestoreIgnore -> showRestoreIgnore()
            is BackupConfigUiEvent.UpdateBackupPathSummary -> _state.update { it.copy(backupPathSummary = event.summary) }
            is BackupConfigUiEvent.UpdateWebDavUrlSummary -> _state.update { it.copy(webDavUrlSummary = event.summary) }
            is BackupConfigUiEvent.UpdateWebDavAccountSummary -> _state.update { it.copy(webDavAccountSummary = event.summary) }
            is BackupConfigUiEvent.UpdateWebDavPasswordSummary -> _state.update { it.copy(webDavPasswordSummary = event.summary) }
            is BackupConfigUiEvent.UpdateWebDavDirSummary -> _state.update { it.copy(webDavDirSummary = event.summary) }
            is BackupConfigUiEvent.UpdateWebDavDeviceNameSummary -> _state.update { it.copy(webDavDeviceNameSummary = event.summary) }
        }
    }

    /**
     * Cancels a picker launch that is still running when the model is cleared.
     */
    override fun onCleared() = scope.cancel()
}

/**
 * Binds one WebDAV setting: how to read and write it on the app config and how to turn saved text
 * into a summary event; masked hides the text while editing.
 */
private class WebDavField(
    val title: String,
    val get: AppConfigAccessor.() -> String,
    val set: AppConfigAccessor.(String) -> Unit,
    val summary: (String) -> BackupConfigUiEvent,
    val masked: Boolean = false,
)

@Composable
fun BackupConfigScreen(
    webDavUrlSummary: String,
    webDavAccountSummary: String,
    webDavPasswordSummary: String,
    webDavDirSummary: String,
    webDavDeviceNameSummary: String,
    backupPathSummary: String,
    onSaveBackupPath: () -> Unit,
    onBackup: () -> Unit,
    onBackupToLocal: () -> Unit,
    onRestore: () -> Unit,
    onRestoreFromLocal: () -> Unit,
    onShowRestoreIgnore: () -> Unit,
    onRestoreFromZip: () -> Unit = {},
    onEvent: (BackupConfigUiEvent) -> Unit = {},
) {
    val urlHint = stringResource(Res.string.web_dav_url_s)
    val accountHint = stringResource(Res.string.web_dav_account_s)
    val pwHint = stringResource(Res.string.web_dav_pw_s)
    // Remembered without keys, so the hint strings captured here stay those of the first
    // composition.
    val fields = remember {
        listOf(
            WebDavField("WebDAV URL", { webDavUrl }, { webDavUrl = it }, { BackupConfigUiEvent.UpdateWebDavUrlSummary(it.ifBlank { urlHint }) }),
            WebDavField("WebDAV account", { webDavAccount }, { webDavAccount = it }, { BackupConfigUiEvent.UpdateWebDavAccountSummary(it.ifBlank { accountHint }) }),
            WebDavField("WebDAV password", { webDavPassword }, { webDavPassword = it },
                { BackupConfigUiEvent.UpdateWebDavPasswordSummary(if (it.isEmpty()) pwHint else "*".repeat(it.length)) }, true),
            WebDavField("WebDAV folder", { webDavDir }, { webDavDir = it }, { BackupConfigUiEvent.UpdateWebDavDirSummary(it) }),
            WebDavField("Device name", { webDavDeviceName }, { webDavDeviceName = it }, { BackupConfigUiEvent.UpdateWebDavDeviceNameSummary(it) }),
        )
    }
    // Same order as fields, so summaries[i] belongs to fields[i].
    val summaries = listOf(webDavUrlSummary, webDavAccountSummary, webDavPasswordSummary, webDavDirSummary, webDavDeviceNameSummary)
    // The field being edited; null means no dialog.
    var editing by remember { mutableStateOf<WebDavField?>(null) }
    ConfigColumn {
        ConfigCategory("WebDAV")
        // Tapping an item opens the edit dialog for that field.
        fields.forEachIndexed { i, f -> ConfigItem(f.title, summaries[i], { editing = f }) }
        ConfigCategory("Backup")
        // The folder entry goes to onSaveBackupPath rather than straight to the model.
        ConfigItem("Backup folder", backupPathSummary, onSaveBackupPath)
        ConfigItem("Backup", "To the backup folder and the WebDAV server", onBackup)
        ConfigItem("Backup to the folder", "Only to the backup folder", onBackupToLocal)
        ConfigCategory("Restore")
        ConfigItem("Restore", "From a backup on the WebDAV server", onRestore)
        ConfigItem("Restore from the folder", "The newest backup of the backup folder", onRestoreFromLocal)
        ConfigItem("Restore from a zip file", null, onRestoreFromZip)
        ConfigItem("Skip when restoring", null, onShowRestoreIgnore)
    }
    // The dialog starts from the value stored in the app config, not from the summary text.
    editing?.let { f ->
        val config = AppConfigProviders.get()
        // Keyed on the field, so opening another field reloads the text.
        var text by remember(f) { mutableStateOf(config.(f.get)()) }
        // OK stores the trimmed text and then sends its summary event: a password abc12 is
        // summarised as five asterisks, and an empty one as the password hint.
        AppAlertDialog(
            onDismissRequest = { editing = null },
            title = f.title,
            confirmButton = AlertButton("OK", onClick = {
                config.(f.set)(text.trim())
                onEvent(f.summary(text.trim()))
            }),
            dismissButton = AlertButton("Cancel"),
        ) {
            // Masked fields show password dots while typing.
            AppUnderlineTextField(text, { text = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true,
                visualTransformation = if (f.masked) PasswordVisualTransformation() else VisualTransformation.None)
        }
    }
}
