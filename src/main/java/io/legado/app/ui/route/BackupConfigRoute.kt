/*
 * Builds the backup and restore settings screen, which uses a shared screen model for its
 * summaries and events and runs the actual backup and restore coroutines itself. Callbacks passed
 * into the model start WebDAV or local backups, fetch WebDAV backup names, restore from local
 * storage, refresh the backup path summary, or open the restore-ignore dialog. Each launched job
 * is stored so the wait dialog can cancel it, and each job reports its outcome by setting the wait
 * dialog's message. A once-per-entry effect fills any empty summaries from config, and a set of
 * local flags decides which dialog is drawn below the main column.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Help
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp

import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.config.LocalConfigProviders
import io.legado.app.help.config.LocalConfigShared
import io.legado.app.help.config.PreferenceProviders
import io.legado.app.help.storage.BackupConfigShared
import io.legado.app.help.storage.DataStorageProviders
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppMarkdownText
import io.legado.app.ui.compose.component.AppSelectorDialog
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.config.BackupConfigScreen
import io.legado.app.ui.config.BackupConfigScreenModel
import io.legado.app.ui.config.BackupConfigUiEvent
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.widget.dialog.HelpDialog
import io.legado.app.ui.widget.dialog.WaitDialog

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.backup_fail
import legado.ui.generated.resources.backup_restore
import legado.ui.generated.resources.backup_success
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.loading
import legado.ui.generated.resources.no_webdav_msg
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.restore
import legado.ui.generated.resources.restore_ignore
import legado.ui.generated.resources.select_backup_path
import legado.ui.generated.resources.select_restore_file
import legado.ui.generated.resources.web_dav_account_s
import legado.ui.generated.resources.web_dav_pw_s
import legado.ui.generated.resources.web_dav_url_s

import org.jetbrains.compose.resources.stringResource

@Composable
fun BackupConfigRoute(
    entry: RouteEntry,
    navigator: AppNavigator,
    screenModelStore: ScreenModelStore
) {
    val pref = PreferenceProviders.get()
    // The app config is remembered across recompositions, while the preference provider is fetched
    // again on each one.
    val appConfig = remember { AppConfigProviders.get() }
    // Strings are resolved here because stringResource only works inside composition; the
    // coroutine bodies below capture these values instead of looking them up.
    val webDavUrlSStr = stringResource(Res.string.web_dav_url_s)
    val webDavAccountSStr = stringResource(Res.string.web_dav_account_s)
    val webDavPwSStr = stringResource(Res.string.web_dav_pw_s)
    val selectBackupPathStr = stringResource(Res.string.select_backup_path)
    val titleStr = stringResource(Res.string.backup_restore)
    val restoreStr = stringResource(Res.string.restore)
    val selectRestoreFileStr = stringResource(Res.string.select_restore_file)
    val okStr = stringResource(Res.string.ok)
    val cancelStr = stringResource(Res.string.cancel)
    val backupSuccessStr = stringResource(Res.string.backup_success)
    val backupFailStr = stringResource(Res.string.backup_fail)
    val loadingStr = stringResource(Res.string.loading)
    // These flags and the nullable message choose which dialogs the trailing if-blocks draw;
    // setting one from a coroutine recomposes the screen to show or hide its dialog.
    var showHelpDialog by remember { mutableStateOf(false) }
    var showRestoreIgnore by remember { mutableStateOf(false) }
    val waitDialogState = remember { mutableStateOf<String?>(null) }
    var waitDialogMessage by waitDialogState
    // Holds the latest backup or restore job so dismissing the wait dialog can cancel it; each new
    // launch replaces the previous reference.
    var backupRestoreJob by remember { mutableStateOf<Job?>(null) }
    var showRestoreSelector by remember { mutableStateOf(false) }
    var backupNames by remember { mutableStateOf(emptyList<String>()) }
    var showNoBackupAlert by remember { mutableStateOf(false) }
    // It is declared lateinit so the lambdas above and inside the factory can refer to the model
    // before it exists; they dereference it only when invoked, which happens after the assignment
    // below.
    lateinit var screenModel: BackupConfigScreenModel

    // Runs the backup on the model's scope, uploading to WebDAV or writing to a local directory
    // depending on the flag, then reports the result through the wait dialog.
    val startBackup: (String, Boolean) -> Unit = { backupPath, uploadToWebDav ->
        backupRestoreJob = screenModel.scope.launch {
            runCatching {
                if (uploadToWebDav) {
                    io.legado.app.help.AppWebDav.backUpWebDav(backupPath)
                } else {
                    io.legado.app.help.AppWebDav.backupToLocalDir(backupPath)
                }
            }.onSuccess {
                waitDialogMessage = backupSuccessStr
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // The failure text is the resource string, a newline, then the exception message,
                // for example the resource text followed by "timeout" on the second line.
                waitDialogMessage = "$backupFailStr\n${throwable.message}"
            }
        }
    }

    // Restores from local backup and shows a fixed success or failure text with the exception
    // message appended; both the model callback and the no-backup alert reach this.
    val startRestoreFromLocal: () -> Unit = {
        backupRestoreJob = screenModel.scope.launch {
            runCatching {
                io.legado.app.help.AppWebDav.restoreLocalBackup()
            }.onSuccess {
                waitDialogMessage = "恢复成功"
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                waitDialogMessage = "恢复失败:${throwable.message}"
            }
        }
    }

    // The factory lambdas are positional callbacks the model keeps; they write to this
    // composable's state variables to open dialogs and record jobs, so the model is remembered
    // with them (a theme recreate, as after a restore, replaces both).
    screenModel =
        remember {
            BackupConfigScreenModel(
                BackupStarter(pref, startBackup) { screenModel },
                {
                    // Shows the loading text while the WebDAV backup names are fetched, then hides
                    // it before deciding which dialog follows, or shows the failure text when a set server fails.
                    backupRestoreJob = screenModel.scope.launch {
                        waitDialogMessage = loadingStr
                        val names = runCatching {
                            io.legado.app.help.AppWebDav.getBackupNames()
                        }.getOrElse { throwable ->
                            if (throwable is CancellationException) throw throwable
                            // With no WebDAV server set, the no-backup alert offers the local restore.
                            if (appConfig.webDavUrl.isBlank()) emptyList() else {
                                waitDialogMessage = "恢复失败:${throwable.message}"
                                return@launch
                            }
                        }
                        waitDialogMessage = null
                        if (names.isEmpty()) {
                            showNoBackupAlert = true
                        } else {
                            backupNames = names
                            showRestoreSelector = true
                        }
                    }
                },
                { startRestoreFromLocal() },
                {
                    // Refreshes the path summary from the stored backupUri and sends an empty
                    // string when none is saved.
                    screenModel.dispatch(
                        BackupConfigUiEvent.UpdateBackupPathSummary(
                            pref.getStringOrNull("backupUri").orEmpty()
                        )
                    )
                },
                { showRestoreIgnore = true },
            )
        }

    DisposableEffect(screenModel) { onDispose { screenModel.onCleared() } }
    // The state is read again inside the effect below, so each check there sees the model's
    // current summaries.
    val state by screenModel.state.collectAsState()

    // Keyed on Unit, this runs once each time the route enters composition; summaries that are
    // already filled in are left as they are.
    LaunchedEffect(Unit) {
        val local = LocalConfigProviders.get()
        val isLastHelpVersion =
            LocalConfigShared.isLastVersion(
                1,
                "backupHelpVersion",
                "firstBackup",
                local::getInt,
                local::putInt,
                local::getBoolean,
            )
        // When the help version check reports that the current help has not been seen, the help
        // dialog opens automatically.
        if (!isLastHelpVersion) {
            showHelpDialog = true
        }
        // A blank WebDAV URL or account falls back to the resource prompt text, so the row never
        // shows an empty summary.
        if (state.webDavUrlSummary.isEmpty()) {
            screenModel.dispatch(
                BackupConfigUiEvent.UpdateWebDavUrlSummary(appConfig.webDavUrl.ifBlank { webDavUrlSStr }))
        }
        if (state.webDavAccountSummary.isEmpty()) {
            screenModel.dispatch(
                BackupConfigUiEvent.UpdateWebDavAccountSummary(
                    appConfig.webDavAccount.ifBlank { webDavAccountSStr }))
        }
        if (state.webDavPasswordSummary.isEmpty()) {
            val password = appConfig.webDavPassword
            // The password itself is never shown, only a mask of the same length
            screenModel.dispatch(
                BackupConfigUiEvent.UpdateWebDavPasswordSummary(
                    if (password.isEmpty()) webDavPwSStr else "*".repeat(password.length)
                )
            )
        }
        // The directory and device name are passed through as stored, even when blank.
        if (state.webDavDirSummary.isEmpty()) {
            screenModel.dispatch(BackupConfigUiEvent.UpdateWebDavDirSummary(appConfig.webDavDir))
        }
        if (state.webDavDeviceNameSummary.isEmpty()) {
            screenModel.dispatch(
                BackupConfigUiEvent.UpdateWebDavDeviceNameSummary(appConfig.webDavDeviceName)
            )
        }
        // The path summary tries the stored backupUri, then the storage provider's default backup
        // directory, then the prompt text; for example, with a blank backupUri and no storage
        // provider, it shows the prompt text.
        if (state.backupPathSummary.isEmpty()) {
            screenModel.dispatch(
                BackupConfigUiEvent.UpdateBackupPathSummary(
                    pref.getStringOrNull("backupUri")?.takeIf { it.isNotBlank() }
                        ?: DataStorageProviders.getOrNull()?.defaultBackupDir
                        ?: selectBackupPathStr
                )
            )
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        AppTitleBar(
            title = titleStr,
            onBack = { navigator.pop() },
            actions = {
                IconButton(onClick = { showHelpDialog = true }) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.Help,
                        contentDescription = null,
                    )
                }
            },
        )
        // Every row action only dispatches an event to the model, which routes it to the matching
        // callback given in the factory above.
        BackupConfigScreen(
            webDavUrlSummary = state.webDavUrlSummary,
            webDavAccountSummary = state.webDavAccountSummary,
            webDavPasswordSummary = state.webDavPasswordSummary,
            webDavDirSummary = state.webDavDirSummary,
            webDavDeviceNameSummary = state.webDavDeviceNameSummary,
            backupPathSummary = state.backupPathSummary,
            onSaveBackupPath = { screenModel.dispatch(BackupConfigUiEvent.SelectBackupPath) },
            onBackup = { screenModel.dispatch(BackupConfigUiEvent.Backup) },
            onBackupToLocal = { screenModel.dispatch(BackupConfigUiEvent.BackupLocal) },
            onRestore = { screenModel.dispatch(BackupConfigUiEvent.Restore) },
            onRestoreFromLocal = { screenModel.dispatch(BackupConfigUiEvent.RestoreFromLocal) },
            onShowRestoreIgnore = { screenModel.dispatch(BackupConfigUiEvent.RestoreIgnore) },
            onRestoreFromZip = { backupRestoreJob = screenModel.scope.launch { restoreFromLocal(waitDialogState); upConfigOnRestore() } },
            onEvent = screenModel::dispatch,
        )
    }

    // Shows one toggle row per restore-ignore option; the title and the key at the same index
    // describe the same option.
    if (showRestoreIgnore) {
        val ignoreTitles = remember { BackupConfigShared.ignoreTitle.toList() }
        val ignoreKeys = remember { BackupConfigShared.ignoreKeys.toList() }
        // Checked values are copied once from ignoreConfig when the dialog opens, and a key
        // missing from the map shows as unchecked.
        val checkedStates =
            remember {
                mutableStateListOf<Boolean>().apply {
                    addAll(ignoreKeys.map { BackupConfigShared.ignoreConfig[it] ?: false })
                }
            }
        // Both dismissing and confirming call saveIgnoreConfig, so changes are kept however the
        // dialog closes.
        AppAlertDialog(
            onDismissRequest = {
                BackupConfigShared.saveIgnoreConfig()
                showRestoreIgnore = false
            },
            title = stringResource(Res.string.restore_ignore),
            confirmButton = AlertButton(
                stringResource(Res.string.ok),
                onClick = {
                    BackupConfigShared.saveIgnoreConfig()
                    showRestoreIgnore = false
                },
            ),
        ) {
            Column {
                ignoreTitles.forEachIndexed { index, name ->
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .toggleable(
                                    value = checkedStates[index],
                                    role = Role.Checkbox,
                                    onValueChange = { isChecked ->
                                        checkedStates[index] = isChecked
                                        BackupConfigShared.ignoreConfig[ignoreKeys[index]] = isChecked
                                    }
                                )
                                .padding(
                                    horizontal = AppTheme.DesignTokens.spacingXl,
                                    vertical = AppTheme.DesignTokens.spacingDefault,
                                ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.DesignTokens.spacingMd),
                    ) {
                        // The checkbox has no click handler of its own, so the row's toggleable
                        // handles every tap and reports the checkbox role.
                        AppCheckbox(
                            checked = checkedStates[index],
                            onCheckedChange = null,
                        )
                        Text(
                            text = name,
                            modifier = Modifier.weight(1f),
                            color = AppTheme.colors.primaryText,
                            fontSize = 16.sp,
                        )
                    }
                }
            }
        }
    }

    // One dialog serves for loading, success and failure; it stays open while the message is
    // non-null, and dismissing it cancels the running job.
    waitDialogMessage?.let { message ->
        WaitDialog(
            show = true,
            message = message,
            onDismissRequest = {
                backupRestoreJob?.cancel()
                waitDialogMessage = null
            },
        )
    }

    // Lists the fetched backup names and restores the one the user taps from WebDAV.
    if (showRestoreSelector) {
        AppSelectorDialog(
            onDismissRequest = { showRestoreSelector = false },
            title = selectRestoreFileStr,
            items = backupNames,
            onSelected = { index ->
                val name = backupNames.getOrNull(index) ?: return@AppSelectorDialog
                showRestoreSelector = false
                backupRestoreJob =
                    screenModel.scope.launch {
                        runCatching {
                            io.legado.app.help.AppWebDav.restoreWebDavBackupByName(name)
                        }.onSuccess {
                            waitDialogMessage = "恢复成功"
                        }.onFailure { throwable ->
                            if (throwable is CancellationException) throw throwable
                            // On failure the fixed failure text is shown with the exception message
                            // appended.
                            waitDialogMessage = "恢复失败:${throwable.message}"
                        }
                    }
            },
        )
    }

    // Shown when WebDAV returns no backups, and confirming starts a restore from local storage
    // instead.
    if (showNoBackupAlert) {
        AppAlertDialog(
            onDismissRequest = { showNoBackupAlert = false },
            title = restoreStr,
            confirmButton = AlertButton(
                okStr,
                onClick = {
                    showNoBackupAlert = false
                    startRestoreFromLocal()
                },
            ),
            dismissButton = AlertButton(cancelStr),
        ) {
            AppMarkdownText(stringResource(Res.string.no_webdav_msg))
        }
    }

    if (showHelpDialog) {
        // Opens the help document named by this key, and closing it clears the flag.
        HelpDialog("webDavHelp") { showHelpDialog = false }
    }
}
