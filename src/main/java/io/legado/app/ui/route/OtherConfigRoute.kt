/*
 * The other settings page under its title bar.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.config.OtherConfigScreen
import io.legado.app.ui.config.OtherConfigScreenModel
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore

@Composable
fun OtherConfigRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The model is kept per route entry. The screen reads the collected state and sends its events
    // back through dispatch.
    val model = screenModelStore.getOrCreateTyped(entry) { OtherConfigScreenModel() }
    val state by model.state.collectAsState()
    Column(Modifier.fillMaxSize()) {
        // The title bar's back action pops this route.
        AppTitleBar("Other settings", { navigator.pop() })
        OtherConfigScreen(state, model::dispatch)
    }
}
