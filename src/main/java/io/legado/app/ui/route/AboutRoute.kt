/*
 * The about page under its title bar.
 */
package io.legado.app.ui.route

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import io.legado.app.ui.about.AboutScreen
import io.legado.app.ui.about.AboutScreenModel
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore

/**
 * Fills the screen with a column: a title bar whose back action pops the navigator, then the about
 * screen drawn from the model's collected state.
 */
@Composable
fun AboutRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The store keeps one model per route entry, so it survives recomposition. The model is handed
    // only the navigator's showOverlay, as a function reference.
    val model = screenModelStore.getOrCreateTyped(entry) { AboutScreenModel(navigator::showOverlay) }
    val state by model.state.collectAsState()
    Column(Modifier.fillMaxSize()) {
        AppTitleBar("About", { navigator.pop() })
        AboutScreen(state, model)
    }
}
