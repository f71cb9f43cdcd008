/*
 * Import of TXT TOC, dictionary and source filter rules for their screens: from a picked file or a
 * URL typed in, into the import dialog of the kind (RuleImportTarget).
 */
package io.legado.app.ui.root

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.association.ImportItemsDialog
import io.legado.app.ui.widget.dialog.OnlineImportUrlDialog
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.wrong_format
import org.jetbrains.compose.resources.stringResource

/**
 * These are the two actions a rule screen triggers: import from a picked file, or open the URL
 * dialog.
 */
internal class RuleImportLauncher(val importLocal: () -> Unit, val importOnline: () -> Unit)

/**
 * Each import text creates a new RuleImportTarget, and an effect keyed on that target collects its
 * errors and its success into importError and showDialog. The items dialog shows while both a
 * target exists and showDialog is set, and dismissing it resets all three.
 */
@Composable
internal fun rememberRuleImport(kind: RuleImportKind, title: String, recordKey: String): RuleImportLauncher {
    val scope = rememberCoroutineScope()
    var target by remember { mutableStateOf<RuleImportTarget?>(null) }
    val importError = remember { mutableStateOf<String?>(null) }
    val showDialog = remember { mutableStateOf(false) }
    var showUrl by remember { mutableStateOf(false) }
    val wrongFormat = stringResource(Res.string.wrong_format)
    /**
     * When the target changes, the collectors of the previous target are cancelled; a null target
     * starts none.
     */
    LaunchedEffect(target) {
        val t = target ?: return@LaunchedEffect
        // coroutineScope keeps both collectors running side by side until the effect is cancelled.
        coroutineScope {
            launch { collectRuleImportError(t, importError, showDialog) }
            launch { collectRuleImportSuccess(t, wrongFormat, importError, showDialog) }
        }
    }
    fun start(text: String) {
        // startImport runs before the new target is stored, and the stored target replaces any
        // earlier one.
        target = RuleImportTarget.of(kind, scope).also { it.startImport(text) }
    }
    if (showUrl) {
        // The URL dialog closes itself before the entered URL is imported.
        OnlineImportUrlDialog(recordKey, { showUrl = false; start(it) }, { showUrl = false })
    }
    target?.takeIf { showDialog.value }?.let { t ->
        ImportItemsDialog(
            title = title,
            vm = t.items,
            onDismiss = { showDialog.value = false; target = null; importError.value = null },
            onImported = { Toasters.get().toast("Imported $it") },
            errorText = importError.value,
        )
    }
    /**
     * The launcher is built once. Its lambdas reach the current state through the remembered
     * holders, so later recompositions need no new launcher.
     */
    return remember {
        RuleImportLauncher(
            importLocal = {
                scope.launch {
                    // Picking and reading both run on ioDispatcher. A cancelled pick (null path)
                    // or an unreadable file (null text) ends without importing anything.
                    val path = withContext(ioDispatcher) { pickRuleImportFile() } ?: return@launch
                    withContext(ioDispatcher) { readRuleImportText(path) }?.let(::start)
                }
            },
            importOnline = { showUrl = true },
        )
    }
}
