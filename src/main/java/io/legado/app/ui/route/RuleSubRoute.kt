/*
 * Rule subscriptions (AppRoute.RuleSub): the saved list; opening one imports from its URL.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.legado.app.ui.association.ImportSourceDialog
import io.legado.app.ui.association.RuleSub
import io.legado.app.ui.association.RuleSubScreen
import io.legado.app.ui.association.RuleSubViewModel
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore

/**
 * Lists the saved subscriptions from the view model and tracks the one being opened in local
 * state.
 */
@Composable
fun RuleSubRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The view model is fetched from the store by entry, so the same entry gets back the model it
    // stored.
    val vm = remember(entry) { screenModelStore.getOrCreateTyped(entry) { RuleSubViewModel() } }
    val subs by vm.subs.collectAsState()
    // Null means no import dialog is shown; plain remember does not save this across recreation.
    var opened by remember { mutableStateOf<RuleSub?>(null) }
    // Back pops, a tap records the subscription, and save and delete go straight to the view
    // model.
    RuleSubScreen(subs, { navigator.pop() }, { opened = it }, vm::save, vm::delete)
    // The dialog's dismiss callback clears the choice, which removes the dialog.
    opened?.let { ImportSourceDialog(it.kind, it.url) { opened = null } }
}
