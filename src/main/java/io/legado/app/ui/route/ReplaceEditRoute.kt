/*
 * Edits one replace rule (AppRoute.ReplaceEdit; no id: a new rule). Saving pops the route, which
 * hands the caller its "replace_edit" result; copy and paste go through the clipboard as JSON.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.legado.app.data.entities.ReplaceRule
import io.legado.app.help.toast.Toasters
import io.legado.app.ui.association.readClipText
import io.legado.app.ui.replace.ReplaceEditScreen
import io.legado.app.ui.replace.edit.ReplaceEditViewModelShared
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore
import io.legado.app.ui.widget.dialog.HelpDialog
import io.legado.app.ui.widget.keyboard.showKeyboardAssistsConfig
import io.legado.app.utils.KS_JSON
import io.legado.app.utils.toJson

@Composable
fun ReplaceEditRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // This route expects an AppRoute.ReplaceEdit entry; any other route makes this cast throw.
    val id = (entry.route as AppRoute.ReplaceEdit).ruleId
    // Keyed by entry, so the same view model is kept in the store for as long as this entry is
    // shown.
    val vm = remember(entry) { screenModelStore.getOrCreateTyped(entry) { ReplaceEditViewModelShared(id) } }
    var showHelp by remember { mutableStateOf(false) }
    // Back and a finished save both pop the route; the save path is what hands the caller its
    // result.
    ReplaceEditScreen(
        viewModel = vm,
        onBack = { navigator.pop() },
        onSaved = { navigator.pop() },
        onCopyRule = { PlatformCapabilityProviders.get().copyToClipboard(it.toJson()) },
        onPasteRule = { apply ->
            runCatching { KS_JSON.decodeFromString(ReplaceRule.serializer(), readClipText().orEmpty()) }
                .onSuccess(apply).onFailure { Toasters.get().toast("No replace rule on the clipboard") }
        },
        onHelp = { showHelp = true },
        onShowKeyboardConfig = ::showKeyboardAssistsConfig,
    )
    // The help dialog opens with the "regexHelp" content and clears showHelp when it closes.
    if (showHelp) HelpDialog("regexHelp") { showHelp = false }
}
