/*
 * A source's variable (overlay "sourceVariable"): free text the user keeps for the source's
 * scripts, shown with the source's variableComment, stored with the program's data.
 */
package io.legado.app.ui.book.source

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.legado.app.data.AppDbProviders
import io.legado.app.help.FileCacheProviders
import io.legado.app.help.coroutine.Coroutine
import io.legado.app.ui.compose.component.AlertButton
import io.legado.app.ui.compose.component.AppAlertDialog
import io.legado.app.ui.compose.component.AppTextField
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.BookVariableOverlayPayload
import io.legado.app.ui.root.SourceVariableOverlayPayload
import io.legado.app.utils.KS_JSON
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.cancel
import legado.ui.generated.resources.ok
import legado.ui.generated.resources.set_source_variable
import org.jetbrains.compose.resources.stringResource

/**
 * One cache key per source key. The overlay below reads and writes the variable text under this
 * key.
 */
fun sourceVariableKey(sourceKey: String) = "sourceVariable_$sourceKey"

/**
 * The payload carries the source itself, not its URL, so this dialog makes no database read.
 */
@Composable
fun SourceVariableOverlayContent(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    val close = { navigator.dismissOverlay(overlay.key) }
    // The payload is decoded once. If decoding fails, the dialog closes and nothing is drawn.
    val source = remember { runCatching { KS_JSON.decodeFromString(SourceVariableOverlayPayload.serializer(), overlay.payload).source }.getOrNull() }
        ?: return close()
    val key = sourceVariableKey(source.key)
    // The stored text is read once when the dialog opens; no stored entry gives an empty field.
    var text by remember { mutableStateOf(FileCacheProviders.get().getAsString(key, true).orEmpty()) }
    AppAlertDialog(
        onDismissRequest = close,
        title = stringResource(Res.string.set_source_variable) + ": " + source.tag,
        text = source.variableComment,
        confirmButton = AlertButton(stringResource(Res.string.ok)) { FileCacheProviders.get().put(key, text, true) },
        dismissButton = AlertButton(stringResource(Res.string.cancel)),
    ) {
        AppTextField(text, { text = it }, Modifier.fillMaxWidth())
    }
}

/** Overlay "bookVariable": the book's variables (set by its source's rules), edited and saved with the book. */
@Composable
fun BookVariableOverlayContent(overlay: AppOverlay.Dialog, navigator: AppNavigator) {
    val close = { navigator.dismissOverlay(overlay.key) }
    // If the payload fails to decode, the dialog closes at once.
    val payload = remember { runCatching { KS_JSON.decodeFromString(BookVariableOverlayPayload.serializer(), overlay.payload) }.getOrNull() }
        ?: return close()
    // The field starts with the book's current variable text, or empty if it has none.
    var text by remember { mutableStateOf(payload.book.variable.orEmpty()) }
    AppAlertDialog(
        onDismissRequest = close,
        title = "Book variable: " + payload.book.name,
        text = payload.source.variableComment,
        confirmButton = AlertButton(stringResource(Res.string.ok)) {
            // Blank text is stored as null, so clearing the field removes the variable. apply
            // changes the book object that was decoded from the payload.
            val book = payload.book.apply { variable = text.ifBlank { null } }
            // The database update starts in the background; the click does not wait for it to
            // finish.
            Coroutine.async { AppDbProviders.get().bookDao.update(book) }
        },
        dismissButton = AlertButton(stringResource(Res.string.cancel)),
    ) {
        AppTextField(text, { text = it }, Modifier.fillMaxWidth())
    }
}
