/*
 * The source toolbox (AppRoute.SourceToolbox), reached from the My tab.
 */
package io.legado.app.ui.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.legado.app.ui.book.source.toolbox.SourceToolboxModel
import io.legado.app.ui.book.source.toolbox.SourceToolboxScreen
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.RouteEntry
import io.legado.app.ui.root.ScreenModelStore

/**
 * Shows the toolbox model; edit and debug each push their own route with the value the screen
 * hands back, and back pops this entry.
 */
@Composable
fun SourceToolboxRoute(entry: RouteEntry, navigator: AppNavigator, screenModelStore: ScreenModelStore) {
    // The model is looked up in the store once per entry and remembered, so recomposition reuses
    // it.
    val model = remember(entry) { screenModelStore.getOrCreateTyped(entry) { SourceToolboxModel() } }
    SourceToolboxScreen(
        model,
        onBack = { navigator.pop() },
        onEdit = { navigator.push(AppRoute.BookSourceEdit(it)) },
        onDebug = { navigator.push(AppRoute.BookSourceDebug(it)) },
    )
}
