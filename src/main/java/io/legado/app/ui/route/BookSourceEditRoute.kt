/*
 * The book source editor (AppRoute.BookSourceEdit): saving pops with the saved source
 * (RouteResultPayload.BookSourceEdit, under the caller's "book_source_edit" key).
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import io.legado.app.help.config.AppConfigProviders
import io.legado.app.help.showSourceLogin
import io.legado.app.ui.association.readClipText
import io.legado.app.ui.book.source.edit.BookSourceEditModel
import io.legado.app.ui.book.source.edit.BookSourceEditScreen
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppOverlay
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.RouteResultPayload
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.root.encodeSourceVariableOverlayPayload
import io.legado.app.utils.toJson
import kotlinx.coroutines.launch

/**
 * Edits the source whose URL the route carries. Field edits go through model::set, and the overlay
 * gets the source encoded for the "sourceVariable" dialog.
 */
@Composable
fun BookSourceEditRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    val url = (entry.route as AppRoute.BookSourceEdit).sourceUrl
    // The store lookup runs once per entry. A new model is created from the route's URL only when
    // none is stored yet.
    val model = remember(entry) { screenModelStore.getOrCreateTyped(entry) { BookSourceEditModel(url) } }
    val fields by model.fields.collectAsState()
    val scope = rememberCoroutineScope()
    // With no config available, the line cap falls back to Int.MAX_VALUE, which means no cap.
    // Save, debug and login each act only inside model.save's callback, on the source it hands
    // back, so debugging and login use what was just stored. Copy puts the current source on the
    // clipboard as JSON, and paste feeds clipboard text into the model.
    BookSourceEditScreen(
        fields = fields,
        maxLines = AppConfigProviders.getOrNull()?.sourceEditMaxLine ?: Int.MAX_VALUE,
        onChange = model::set,
        onBack = { navigator.pop() },
        onSave = { model.save { navigator.pop(RouteResultPayload.BookSourceEdit(it)) } },
        onCopy = { PlatformCapabilityProviders.get().copyToClipboard(model.source().toJson()) },
        onPaste = { model.paste(readClipText()) },
        onDebug = { model.save { navigator.push(AppRoute.BookSourceDebug(it.bookSourceUrl)) } },
        onLogin = { model.save { s -> scope.launch { showSourceLogin(s.key, s) } } },
        onVariable = {
            navigator.showOverlay(AppOverlay.Dialog("sourceVariable", encodeSourceVariableOverlayPayload(model.source())))
        },
    )
}
