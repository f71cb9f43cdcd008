/*
 * Imports from one source (a URL, a file: URI or the text itself) into the import dialog of its
 * kind; "auto" reads the kind off the JSON. DeepLinkImportHost shows it for the import waiting in
 * LegadoDeepLinkHandler (a file or link handed to the program), and the rule subscriptions use it.
 */
package io.legado.app.ui.association

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.toast.Toasters
import io.legado.app.model.fileBook.FileBook
import io.legado.app.ui.toLocalFilePath
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.widget.dialog.WaitDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.withContext
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.dict_rule
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.source_filter_rule
import legado.ui.generated.resources.txt_toc_rule
import legado.ui.generated.resources.wrong_format
import org.jetbrains.compose.resources.stringResource

/** The kinds these dialogs import, as LegadoDeepLinkHandler names them. */
val ruleImportKinds = listOf("bookSource", "replaceRule", "txtTocRule", "dictRule", "sourceFilterRule")

/** The kind of the first object in [text] by its fields, or null. */
fun detectImportKind(text: String): String? {
    val keys = runCatching { importJsonObjects(text).firstOrNull()?.keys }.getOrNull() ?: return null
    return when {
        "bookSourceUrl" in keys -> "bookSource"
        "replacement" in keys -> "replaceRule"
        "urlRule" in keys -> "dictRule"
        "rule" in keys -> "txtTocRule"
        "pattern" in keys -> "sourceFilterRule"
        else -> null
    }
}

@Composable
fun ImportSourceDialog(kind: String, src: String, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val wrongFormat = stringResource(Res.string.wrong_format)
    var vm by remember { mutableStateOf<ImportViewModelShared<*>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(kind, src) {
        try {
            val text = withContext(ioDispatcher) { readImportText(src) }
            val m = when (if (kind == "auto") detectImportKind(text) else kind) {
                "bookSource" -> ImportBookSourceViewModelShared(scope)
                "replaceRule" -> ImportReplaceRuleViewModelShared(scope)
                "txtTocRule" -> ImportTxtTocRuleViewModelShared(scope)
                "dictRule" -> ImportDictRuleViewModelShared(scope)
                "sourceFilterRule" -> ImportSourceFilterRuleViewModelShared(scope)
                else -> null
            }
            if (m != null) {
                vm = m
                m.importSource(text)
                error = merge(m.successState.map { if (it == 0) wrongFormat else null }, m.errorState).first()
            } else error = wrongFormat
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.localizedMessage ?: e.toString()
        }
        loading = false
    }
    val onImported: (Int) -> Unit = { Toasters.get().toast("Imported $it") }
    when (val m = vm) {
        null -> if (loading) WaitDialog(true, onDismissRequest = onDone) else AppAlertDialog(
            onDismissRequest = onDone,
            text = error,
            confirmButton = AlertButton(stringResource(Res.string.ok)),
        )
        is ImportBookSourceViewModelShared -> ImportBookSourceItemsDialog(m, onDone, onImported, loading, error)
        is ImportReplaceRuleViewModelShared -> ImportReplaceRuleItemsDialog(m, onDone, onImported, loading, error)
        else -> ImportItemsDialog(
            title = stringResource(
                when (m) {
                    is ImportTxtTocRuleViewModelShared -> Res.string.txt_toc_rule
                    is ImportDictRuleViewModelShared -> Res.string.dict_rule
                    else -> Res.string.source_filter_rule
                }
            ),
            vm = m,
            onDismiss = onDone,
            onImported = onImported,
            loading = loading,
            errorText = error,
        )
    }
}

/** The import dialog of the file or link waiting in LegadoDeepLinkHandler, when it is of a kind above. */
@Composable
fun DeepLinkImportHost() {
    val pending by LegadoDeepLinkHandler.pending.collectAsState()
    pending?.takeIf { it.kind == "localBook" }?.let { book ->
        // A book file given at start goes onto the shelf, then the main screen shows again.
        LaunchedEffect(book) {
            runCatching { withContext(ioDispatcher) { FileBook.importFile(book.src.toLocalFilePath()) } }
                .onSuccess { Toasters.get().toast(it.name) }
                .onFailure { Toasters.get().toast(it.message ?: book.src) }
            LegadoDeepLinkHandler.done(book)
        }
        return
    }
    val request = pending?.takeIf { it.kind == "auto" || it.kind in ruleImportKinds } ?: return
    key(request) { ImportSourceDialog(request.kind, request.src) { LegadoDeepLinkHandler.done(request) } }
}
